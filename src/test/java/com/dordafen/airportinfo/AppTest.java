/*
 * Base class of the Robolectric tests. Before each test it starts a Backend on the sample flights
 * file and points MyApplication.serverUrl at it through the airportinfo.server property; after
 * each test it stops the backend and resets the static test switches. waitFor and settle pump the
 * main looper while answers arrive on other threads.
 */
package com.dordafen.airportinfo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.google.android.ump.UserMessagingPlatform;
import com.squareup.picasso.PicassoProvider;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;

/** Runs the app under Robolectric against the stand-in backend with its sample data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend(Paths.get("stubs/standin/flights.json"));
        // Port 0 lets the system pick a free port; start returns the base URL that replaces the
        // app's server hosts.
        System.setProperty("airportinfo.server", backend.start(0));
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopBackend() {
        backend.stop();
        // Static state outlives a test, so it is reset here.
        BillingClient.testOwned.clear();
        UserMessagingPlatform.testConsentDenied = false;
    }

    /** Runs the main looper's due tasks until done holds (answers come from other threads). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 250 rounds of 20 ms, about 5 seconds; the assert below then fails the test
        // if done still does not hold.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Lets answers in flight arrive. */
    static void settle() throws InterruptedException {
        // Runs a fixed 25 rounds of 20 ms, about half a second, with no condition; it serves where
        // no single sign marks the end, such as checking that nothing happened.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
