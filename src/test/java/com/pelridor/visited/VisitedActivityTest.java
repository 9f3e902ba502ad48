/*
 * Robolectric tests that drive the map screen after a sign-in: each builds VisitedActivity, feeds
 * it touches, clicks, dialog choices and looper time, then checks region statuses through
 * registry(), the activities it starts, the modal container, the stats text and the AppState
 * preferences. The helpers share one pattern: act on a view, then advance the paused main looper
 * with idleFor so the posted work runs before anything is asserted. Statuses are set with mark and
 * read back with registry().statusOf, and AppState and SelectionStore are singletons, so what one
 * test leaves there is seen by the code it calls.
 */
package com.pelridor.visited;

import static com.pelridor.visited.core.model.state.Selection.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelridor.visited.MapView.MapCamera;
import com.pelridor.visited.MapView.MapRenderer;
import com.pelridor.visited.MapView.MapView;
import com.pelridor.visited.MapView.geometry.MapPoint;
import com.pelridor.visited.UI.Activities.DrillDownSelectionActivity;
import com.pelridor.visited.UI.Activities.PrivacyActivity;
import com.pelridor.visited.UI.Activities.StartupActivity;
import com.pelridor.visited.UI.Activities.VisitedActivity;
import com.pelridor.visited.UI.modal.RatingPrompt;
import com.pelridor.visited.UI.modal.picker.ListPickerFragment;
import com.pelridor.visited.UI.selection.SelectionStore;
import com.pelridor.visited.core.AppState;
import com.pelridor.visited.core.RegionRepository;
import com.pelridor.visited.core.model.places.Region;
import com.pelridor.visited.core.model.state.LegendSelection;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class VisitedActivityTest extends AppTest {

    /**
     * Runs before every test, so the screen always opens for a signed-in user; logging out through
     * side-bar entry 2 is what empties AppState's user, as the side-bar test checks.
     */
    @Before public void signInFirst() {
        signIn();
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views exist and
     * findViewById works at once.
     */
    private static VisitedActivity openMap() {
        return Robolectric.buildActivity(VisitedActivity.class).setup().get();
    }

    /**
     * With this boolean extra set, the activity opens with a ListPickerFragment already in its
     * modal container, as the clear-map test asserts.
     */
    private static VisitedActivity openMapWithListPicker() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VisitedActivity.class);
        return Robolectric.buildActivity(VisitedActivity.class, intent.putExtra("com.Visited.showListPicker", true)).setup().get();
    }

    /**
     * Moves the main looper's clock ahead by millis and runs every task due by then; delayed
     * posts, animations and touch handling only take effect through this.
     */
    private static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Down time and event time are both the current uptime and the meta state is 0; the 20 ms idle
     * lets whatever the view posts for the event run before the next one.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idleFor(20);
    }

    /**
     * Taps the map's middle, where the camera looks.
     */
    private static void tapMiddle(VisitedActivity map) {
        // A down and an up at the same center point, with no move between, count as a tap; the 400
        // ms idle afterwards lets its result, a region dialog or a toast, appear.
        MapView view = map.findViewById(R.id.map_view);
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
        idleFor(400);
    }

    /**
     * Clicks the item at this index in the latest AlertDialog, idling before so the dialog is up
     * and after so the click's handler has run. In the status dialog, 0 stores LIVED, 1 BEEN and 4
     * opens the info modal.
     */
    private static void choose(int item) {
        idleFor(20);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idleFor(20);
    }

    private static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /**
     * The stats bar holds one group whose first child shows the current figure, such as "Lived:
     * 1", or "Lived: 20%" in percent mode.
     */
    private static String stats(VisitedActivity map) {
        ViewGroup bar = (ViewGroup) ((ViewGroup) map.findViewById(R.id.container_stats_bar)).getChildAt(0);
        return ((TextView) bar.getChildAt(0)).getText().toString();
    }

    /**
     * The modal on screen; a removed one stays known to the fragment manager through the back stack.
     */
    private static Fragment modal(VisitedActivity map) {
        Fragment modal = map.getSupportFragmentManager().findFragmentById(R.id.modal_fragment_container);
        return modal != null && modal.isAdded() ? modal : null;
    }

    /**
     * Opens the side bar with the toolbar button, waits 500 ms for it to open and returns the
     * entry at this index: 0 opens the list picker, 1 clears the map and 2 logs out.
     */
    private static View openSideBar(VisitedActivity map, int entry) {
        map.findViewById(R.id.toolbar_sidebar_button).performClick();
        idleFor(500);
        ViewGroup container = map.findViewById(R.id.container_side_bar_container);
        return ((ViewGroup) container.getChildAt(0)).getChildAt(entry);
    }

    /**
     * The click shows the share popup; the button's click listener, which is also a menu-item
     * listener, is then called directly with a fake item of the given id, so the popup menu itself
     * is never touched.
     */
    private static Intent share(VisitedActivity map, int item) {
        View shareButton = map.findViewById(R.id.toolbar_share_button);
        shareButton.performClick();
        ((PopupMenu.OnMenuItemClickListener) shadowOf(shareButton).getOnClickListener())
                .onMenuItemClick(new RoboMenuItem(item));
        // The activity must start a chooser; the send intent to check is the one wrapped in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * With JP marked LIVED the middle of the map lands in Japan, so the tap opens its dialog, and
     * choosing 1 replaces LIVED with BEEN.
     */
    @Test public void tappingARegionOpensItsDialogAndStoresTheChosenStatus() {
        mark("JP", LIVED);
        tapMiddle(openMap());
        assertEquals("Japan", dialogTitle());
        choose(1);
        assertEquals(BEEN, registry().statusOf(region("JP")));
    }

    /**
     * Near the home airport a tap shows the airport's name as a toast instead of opening a region
     * dialog, so no dialog may exist.
     */
    @Test public void tappingNearTheHomeAirportShowsItsName() {
        mark("FR", LIVED);
        registry().setAirport(RegionRepository.findAirport("CDG"));
        tapMiddle(openMap());
        assertEquals("Paris Charles de Gaulle", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * A drag of 100 px to the right, in two moves, must leave the camera's center x smaller than
     * before.
     */
    @Test public void draggingMovesTheCamera() {
        MapView view = openMap().findViewById(R.id.map_view);
        float before = view.getCamera().getCenterX();
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 150, 100);
        touch(view, MotionEvent.ACTION_MOVE, 200, 100);
        touch(view, MotionEvent.ACTION_UP, 200, 100);
        assertTrue(view.getCamera().getCenterX() < before);
    }

    /**
     * The renderer works without a view, on a fresh camera and a no-op third argument. The finest
     * region wins: (37, -120) gives US-CA rather than US, (38, -100) gives only US, and (0, -30),
     * in the Atlantic, gives null.
     */
    @Test public void pickRegionFindsTheFinestRegionUnderAPointAndNoneAtSea() {
        MapRenderer renderer = new MapRenderer(RuntimeEnvironment.getApplication(), new MapCamera(), () -> { });
        assertEquals("US-CA", renderer.pickRegion(MapPoint.fromLatLon(37, -120)).getIso());
        assertEquals("US", renderer.pickRegion(MapPoint.fromLatLon(38, -100)).getIso());
        assertNull(renderer.pickRegion(MapPoint.fromLatLon(0, -30)));
    }

    /**
     * The consent screen is expected once on opening and again after LIVED is chosen for US, with
     * the drill-down for US started in between.
     */
    @Test public void choosingLivedStartsTheDrillDownAndTheConsentCheck() {
        VisitedActivity map = openMap();
        waitForStart(PrivacyActivity.class);
        map.onRegionTapped(region("US"));
        choose(0);
        assertEquals(LIVED, registry().statusOf(region("US")));
        assertEquals("US", waitForStart(DrillDownSelectionActivity.class).getStringExtra("iso"));
        waitForStart(PrivacyActivity.class);
    }

    /**
     * A region that is already LIVED when the map opens gets its drill-down started at the
     * "subdivision" level with no tap at all.
     */
    @Test public void firstArrivalOpensTheMissingDrillDown() {
        mark("US", LIVED);
        openMap();
        Intent drillDown = waitForStart(DrillDownSelectionActivity.class);
        assertEquals("US", drillDown.getStringExtra("iso"));
        assertEquals("subdivision", drillDown.getStringExtra("level"));
    }

    /**
     * Typing "jap" must narrow the search adapter to one entry, Japan; calling its item listener
     * opens Japan's dialog and moves the camera to within 1 map unit of the x for (36.2, 138.3).
     */
    @Test public void searchingARegionOpensItsDialogAndFocusesTheMap() {
        VisitedActivity map = openMap();
        AutoCompleteTextView search = map.findViewById(R.id.toobar_search_view);
        search.requestFocus();
        search.setText("jap");
        waitFor(() -> search.getAdapter().getCount() == 1);
        assertEquals("Japan", search.getAdapter().getItem(0).toString());
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        idleFor(20);
        assertEquals("Japan", dialogTitle());
        MapView view = map.findViewById(R.id.map_view);
        assertEquals(MapPoint.fromLatLon(36.2, 138.3).x, view.getCamera().getCenterX(), 1);
    }

    /**
     * Option 4 of the status dialog puts an info modal up whose first two text children are the
     * name and the status; back must remove it again.
     */
    @Test public void infoShowsARegionModalThatBackCloses() {
        mark("JP", WANT);
        VisitedActivity map = openMapWithListPicker();
        map.onRegionTapped(region("JP"));
        choose(4);
        idleFor(500);
        ViewGroup info = (ViewGroup) modal(map).getView();
        assertEquals("Japan", ((TextView) info.getChildAt(0)).getText().toString());
        assertEquals("Want", ((TextView) info.getChildAt(1)).getText().toString());
        map.onBackPressed();
        idleFor(500);
        assertNull(modal(map));
    }

    /**
     * The screen opens with the list picker shown; side-bar entry 1 sets every mark to CLEAR,
     * removes the modal and hides its container.
     */
    @Test public void clearingTheMapFromTheSideBarResetsTheScreen() {
        mark("JP", BEEN);
        VisitedActivity map = openMapWithListPicker();
        assertTrue(modal(map) instanceof ListPickerFragment);
        openSideBar(map, 1).performClick();
        idleFor(500);
        assertNull(modal(map));
        assertEquals(View.GONE, map.findViewById(R.id.modal_fragment_container).getVisibility());
        assertEquals(CLEAR, registry().statusOf(region("JP")));
    }

    /**
     * Switching turns the label from # into % and the stats from a count into a share: one LIVED
     * region reads 20%, that is one fifth.
     */
    @Test public void goalSwitchTurnsCountsIntoPercents() {
        mark("JP", LIVED);
        VisitedActivity map = openMap();
        TextView goal = map.findViewById(R.id.container_goal_view_switch);
        assertEquals("#", goal.getText().toString());
        assertEquals("Lived: 1", stats(map));
        goal.performClick();
        assertTrue(AppState.getInstance().getPreferences().isShowPercent());
        assertEquals("%", goal.getText().toString());
        assertEquals("Lived: 20%", stats(map));
    }

    /**
     * Legend child 1 stands for BEEN: clicking it stores that legend choice, empties the
     * SelectionStore that FR was put into and marks the child selected.
     */
    @Test public void pickingALegendEntryClearsTheGoalSetAndMarksIt() {
        VisitedActivity map = openMap();
        SelectionStore.getInstance().add(region("FR"));
        ViewGroup legend = (ViewGroup) ((ViewGroup) map.findViewById(R.id.legend_container)).getChildAt(0);
        legend.getChildAt(1).performClick();
        assertEquals(LegendSelection.BEEN, AppState.getInstance().getPreferences().getLegendSelection());
        assertTrue(SelectionStore.getInstance().getRegions().isEmpty());
        assertTrue(legend.getChildAt(1).isSelected());
    }

    /**
     * The side bar closes both on a click on its background and on back; its entry 2 logs out and
     * returns to StartupActivity.
     */
    @Test public void sideBarClosesOnTheBackgroundOrBackAndLogsOut() {
        VisitedActivity map = openMap();
        View sideBar = map.findViewById(R.id.container_side_bar_container);
        assertTrue(openSideBar(map, 0).isShown());
        map.findViewById(R.id.container_side_bar_background).performClick();
        idleFor(500);
        assertEquals(View.GONE, sideBar.getVisibility());
        openSideBar(map, 0);
        map.onBackPressed();
        idleFor(500);
        assertEquals(View.GONE, sideBar.getVisibility());
        openSideBar(map, 2).performClick();
        assertNull(AppState.getInstance().getUser());
        waitForStart(StartupActivity.class);
    }

    /**
     * Percent mode is on before opening. Clicking child 1 of the first picker with nothing chosen
     * leaves the goal set empty. The second picker, from side-bar entry 0, lists
     * RegionRepository.getAllWithSubdivisions in order, so a region's index there is its item
     * position; with FR and JP chosen and only FR LIVED, the stats read 1 of 2 = 50%. The
     * singleton store is emptied at the end.
     */
    @Test public void listPickerFillsTheGoalSetAndReappliesTheGoalMode() {
        mark("FR", LIVED);
        AppState.getInstance().getPreferences().setShowPercent(true);
        VisitedActivity map = openMapWithListPicker();
        ((ViewGroup) modal(map).getView()).getChildAt(1).performClick();
        idleFor(500);
        assertTrue(SelectionStore.getInstance().getRegions().isEmpty());

        openSideBar(map, 0).performClick();
        idleFor(500);
        ViewGroup picker = (ViewGroup) modal(map).getView();
        List<Region> regions = new ArrayList<>(RegionRepository.getAllWithSubdivisions());
        ((ListView) picker.getChildAt(0)).performItemClick(null, regions.indexOf(region("FR")), 0);
        ((ListView) picker.getChildAt(0)).performItemClick(null, regions.indexOf(region("JP")), 0);
        picker.getChildAt(1).performClick();
        assertEquals(new HashSet<>(Arrays.asList(region("FR"), region("JP"))), SelectionStore.getInstance().getRegions());
        assertEquals("Lived: 50%", stats(map));
        SelectionStore.getInstance().clear();
    }

    /**
     * NATIVE graphics mode makes Robolectric draw real pixels, so the shared PNG can be decoded
     * and read back.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void shareMapSendsAPictureOfTheRegionsByStatus() throws Exception {
        mark("FR", BEEN);
        VisitedActivity map = openMap();
        Intent send = share(map, R.id.men_share_map);
        assertEquals("image/png", send.getType());
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap bitmap = BitmapFactory.decodeStream(map.getContentResolver().openInputStream(picture));
        MapPoint france = MapPoint.fromLatLon(46.6, 2.2);
        float scale = bitmap.getWidth() / MapCamera.WORLD_WIDTH;
        // Map units become pixels by the factor width / WORLD_WIDTH, measured from the bitmap's
        // center, with y pointing up on the map but down in the bitmap; the pixel found there for
        // France must have the BEEN color.
        int pixel = bitmap.getPixel((int) (bitmap.getWidth() / 2 + france.x * scale), (int) (bitmap.getHeight() / 2 - france.y * scale));
        assertEquals(AppState.getInstance().getPreferences().getColorScheme().colorFor(BEEN), pixel);
    }

    /**
     * One line per status, LIVED before BEEN, and Canada is listed before France although it was
     * marked after it.
     */
    @Test public void shareListSendsTheMarkedRegionsByStatus() {
        mark("JP", LIVED);
        mark("FR", BEEN);
        mark("CA", BEEN);
        Intent send = share(openMap(), R.id.men_share_list);
        assertEquals("Lived: Japan\nBeen: Canada, France", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Two plain launches come first; the third is built, paused, stopped and left for 5 s, and the
     * RatingDialog is looked up only after it restarts and resumes. Declining with the negative
     * button counts as an answer, so a fourth launch shows no prompt even after 5 s.
     */
    @Test public void ratingPromptShowsOnTheThirdLaunchUntilAnswered() {
        openMap();
        openMap();
        var left = Robolectric.buildActivity(VisitedActivity.class).setup().pause().stop().saveInstanceState(new Bundle());
        idleFor(5000);
        VisitedActivity shown = left.restart().resume().get();
        RatingPrompt prompt = (RatingPrompt) shown.getSupportFragmentManager().findFragmentByTag("RatingDialog");
        ((AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(20);
        VisitedActivity next = openMap();
        idleFor(5000);
        assertNull(next.getSupportFragmentManager().findFragmentByTag("RatingDialog"));
    }
}
