/*
 * Exercises the first-run flow. A region list is shown for the LIVED step, then BEEN, then WANT,
 * with drill-downs into subdivisions and airports. The tests check the rows shown, the action
 * button, the statuses written to the visit registry and the screens started. Rows are read from
 * the RecyclerView's child TextViews after the main looper idles, and a tap is a performClick on
 * the row with matching text. Region names, codes and airports come from the app's region data.
 */
package com.pelridor.visited;

import static com.pelridor.visited.core.model.state.Selection.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.pelridor.visited.UI.Activities.DrillDownSelectionActivity;
import com.pelridor.visited.UI.Activities.FirstTimeActivity;
import com.pelridor.visited.UI.Activities.VisitedActivity;
import com.pelridor.visited.core.AppState;
import com.pelridor.visited.core.RegionRepository;
import com.pelridor.visited.core.model.state.Selection;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OnboardingTest extends AppTest {

    private static FirstTimeActivity onboarding(Selection step) {
        // The step to open on is passed as its Selection id under this extra, so onboarding can
        // start at any step.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirstTimeActivity.class)
                .putExtra("com.ftue.selection", step.getId());
        return Robolectric.buildActivity(FirstTimeActivity.class, intent).setup().get();
    }

    private static List<String> rows(Activity activity) {
        // Idles first so that list updates posted after a tap are in place before the rows are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.list_recycler);
        List<String> names = new ArrayList<>();
        // Reads only the attached children, which covers the whole list while it fits on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return names;
    }

    private static void tap(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.list_recycler);
        // indexOf gives -1 for a name that is not shown, and getChildAt(-1) returns null, so
        // tapping a missing row fails with a NullPointerException.
        list.getChildAt(rows(activity).indexOf(name)).performClick();
    }

    private static Button actionButton(Activity activity) {
        return activity.findViewById(R.id.list_action_button);
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.list_title)).getText().toString();
    }

    @Test public void onboardingGoesFromLivedThroughBeenAndWantToTheMap() {
        signIn();
        FirstTimeActivity activity = onboarding(LIVED);
        assertEquals(Arrays.asList("Canada", "France", "Japan", "Liechtenstein", "United States"), rows(activity));
        // Nothing is selected yet, so the action button starts disabled.
        assertFalse(actionButton(activity).isEnabled());
        tap(activity, "Japan");
        // A second tap on the same row deselects it, leaving JP as CLEAR in the registry.
        tap(activity, "Japan");
        assertEquals(CLEAR, registry().statusOf(region("JP")));
        tap(activity, "France");
        actionButton(activity).performClick();
        // France has subdivisions, so the button opens the drill-down for result with France's ISO
        // code.
        ShadowActivity.IntentForResult drillDown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DrillDownSelectionActivity.REQUEST_CODE, drillDown.requestCode);
        assertEquals("FR", drillDown.intent.getStringExtra("iso"));

        // An OK result from the drill-down moves the screen to the BEEN step, where France,
        // already answered, is no longer listed.
        shadowOf(activity).receiveResult(drillDown.intent, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.FTUE_BEEN_TITLE), title(activity));
        assertFalse(rows(activity).contains("France"));
        tap(activity, "Japan");
        actionButton(activity).performClick();
        // On the WANT step, the last one, the button reads Done.
        assertEquals("Done", actionButton(activity).getText().toString());
        tap(activity, "Canada");
        actionButton(activity).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(VisitedActivity.class.getName(), map.getComponent().getClassName());
        // CLEAR_TASK means that going back from the map does not return to onboarding.
        assertTrue((map.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Canada, tapped on the WANT step, is stored as WANT.
        assertEquals(WANT, registry().statusOf(region("CA")));
    }

    @Test public void livedRegionWithNothingToDrillIntoMovesStraightToBeen() {
        signIn();
        FirstTimeActivity activity = onboarding(LIVED);
        tap(activity, "Liechtenstein");
        actionButton(activity).performClick();
        assertEquals(activity.getString(R.string.FTUE_BEEN_TITLE), title(activity));
        // No drill-down is started; the step changes in place.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void startingMidWayHidesEarlierAnswers() {
        signIn();
        // Answers from earlier steps are written straight to the registry before the screen opens.
        mark("FR", LIVED);
        mark("JP", BEEN);
        FirstTimeActivity activity = onboarding(WANT);
        assertEquals(activity.getString(R.string.FTUE_WANT_TITLE), title(activity));
        // France and Japan are left out of the WANT list because they already carry a status.
        assertEquals(Arrays.asList("Canada", "Liechtenstein", "United States"), rows(activity));
    }

    @Test public void drillDownStoresTheSubdivisionThenTheHomeAirport() {
        signIn();
        FirstTimeActivity onboarding = onboarding(LIVED);
        tap(onboarding, "United States");
        actionButton(onboarding).performClick();
        // Robolectric records the start but does not launch the activity, so the test builds it by
        // hand from the captured intent.
        Intent subdivisionLevel = shadowOf(onboarding).getNextStartedActivity();
        DrillDownSelectionActivity subdivisions = Robolectric.buildActivity(DrillDownSelectionActivity.class,
                subdivisionLevel).setup().get();
        assertEquals(Arrays.asList("California", "New York"), rows(subdivisions));
        tap(subdivisions, "California");
        actionButton(subdivisions).performClick();
        // The subdivision screen returns OK to its caller and also opens the airport level for the
        // chosen subdivision code.
        assertEquals(Activity.RESULT_OK, shadowOf(subdivisions).getResultCode());
        Intent airportLevel = shadowOf(subdivisions).getNextStartedActivity();
        assertEquals("US-CA", airportLevel.getStringExtra("iso"));

        DrillDownSelectionActivity airports = Robolectric.buildActivity(DrillDownSelectionActivity.class,
                airportLevel).setup().get();
        assertEquals(Arrays.asList("Los Angeles International", "San Francisco International",
                airports.getString(R.string.missing_airports)), rows(airports));
        tap(airports, "San Francisco International");
        // Tapping an airport stores it as the home airport at once, before the button is pressed.
        assertEquals("SFO", registry().getAirport().getCode());
        actionButton(airports).performClick();
        assertTrue(airports.isFinishing());
    }

    @Test public void missingAirportsRowOpensAnEmailChooser() {
        signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrillDownSelectionActivity.class)
                .putExtra("iso", "JP").putExtra("level", "airport");
        DrillDownSelectionActivity airports = Robolectric.buildActivity(DrillDownSelectionActivity.class, intent).setup().get();
        tap(airports, airports.getString(R.string.missing_airports));
        // The started intent is a chooser; the email intent is read from its EXTRA_INTENT.
        Intent email = shadowOf(airports).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", email.getDataString());
        // The email intent carries only a mailto: URI with no MIME type, and its first recipient
        // is checked against a fixed address.
        assertNull(email.getType());
        assertEquals("info@pelridor.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test public void visitsSurviveARestart() {
        String email = signIn();
        mark("JP", BEEN);
        registry().setAirport(RegionRepository.findAirport("HND"));
        // Re-initialising AppState drops the in-memory session; after signing in again with the
        // same email, the status and the airport must be read back from that account's stored
        // data.
        AppState.initialize(RuntimeEnvironment.getApplication());
        signIn(email);
        assertEquals(BEEN, registry().statusOf(region("JP")));
        assertEquals("HND", registry().getAirport().getCode());
    }
}
