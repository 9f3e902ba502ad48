/*
 * Base for the app's Robolectric tests. Before each test it makes sure the local API server runs
 * on the port named in api_url, starting it once per JVM. Its helpers sign a fresh account in,
 * reach that account's visit registry, mark regions and wait for answers that arrive
 * asynchronously. waitFor drives the main looper so that callbacks ApiClient posts actually run.
 * Started activities are buffered per test instance, so waitForStart can pick one screen out of
 * several.
 */
package com.pelridor.visited;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pelridor.visited.core.AppState;
import com.pelridor.visited.core.RegionRepository;
import com.pelridor.visited.core.model.places.Region;
import com.pelridor.visited.core.model.state.AuthResult;
import com.pelridor.visited.core.model.state.Callback;
import com.pelridor.visited.core.model.state.Selection;
import com.pelridor.visited.core.network.ApiError;
import com.pelridor.visited.core.model.state.VisitRegistry;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Runs each test against the API server stand-in on the port the app's api_url names. The server
 * is kept in the system properties, which every Robolectric sandbox of this JVM shares.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final String SERVER = "visited.test.server";
    /**
     * Activity starts taken from the application but not yet claimed by waitForStart.
     */
    private final List<Intent> starts = new ArrayList<>();

    @Before public void startServer() throws Exception {
        // Only the first test to run starts the server; later tests, in any sandbox, find it in
        // the system properties unless stopServer removed it.
        if (System.getProperties().get(SERVER) == null) {
            String url = RuntimeEnvironment.getApplication().getString(R.string.api_url);
            System.getProperties().put(SERVER, apiserver.ApiServer.start(URI.create(url).getPort()));
        }
        // Created before each test, ahead of the static region and airport lookups the helpers
        // use.
        new RegionRepository();
    }

    /**
     * Removes the server from the properties, so the next test's startServer starts a new one.
     */
    protected static void stopServer() {
        ((HttpServer) System.getProperties().remove(SERVER)).stop(0);
    }

    /**
     * Runs the main looper until the condition holds, as answers from the server arrive.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // Ten seconds from now; each loop idles the main looper, then parks about 5 ms so worker
        // threads can move on.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails the test, rather than hanging, when the condition still does not hold at the
            // limit.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(5000000);
        }
    }

    protected static String newEmail() {
        // A random UUID makes every address one that no earlier call used.
        return "user" + UUID.randomUUID() + "@example.com";
    }

    /**
     * Signs a new account in, as the sign-in screen does.
     */
    protected static String signIn() {
        return signIn(newEmail());
    }

    protected static String signIn(String email) {
        // A one-slot array, because the anonymous callback can only capture effectively final
        // locals.
        final AuthResult[] result = new AuthResult[1];
        AuthResult.signIn(email, new Callback<AuthResult>() {
            @Override public void onSuccess(AuthResult auth) {
                result[0] = auth;
            }

            @Override public void onError(ApiError error) {
                // Thrown while waitFor idles the looper, so a failed sign-in fails the test.
                throw new AssertionError(error.toString());
            }
        });
        // The email is returned so a test can sign the same account in again.
        waitFor(() -> result[0] != null);
        return email;
    }

    protected static VisitRegistry registry() {
        // Looks up the current user on every call, so after a new sign-in it returns that
        // account's registry.
        return AppState.getInstance().getUser().getVisitRegistry();
    }

    protected static Region region(String iso) {
        return RegionRepository.findByIso(iso);
    }

    protected static void mark(String iso, Selection status) {
        registry().setStatus(region(iso), status, true);
    }

    /**
     * Waits until the screen has been started, and takes its intent; other starts are kept for
     * later calls.
     */
    protected Intent waitForStart(Class<?> screen) {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains every start queued since the last call into the buffer, so starts of other
            // screens are kept.
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                starts.add(intent);
            }
            for (Intent intent : starts) {
                // If several starts match, the last one wins.
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = intent;
                }
            }
            // remove(null) is false when nothing matched, so the wait goes on; a match is removed
            // so later calls do not see it.
            return starts.remove(found[0]);
        });
        return found[0];
    }
}
