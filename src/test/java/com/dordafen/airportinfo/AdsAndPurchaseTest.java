/*
 * Checks the remove-ads purchase and the ads it controls by running MainActivity, SettingsActivity
 * and Flight against the sample backend. Owned purchases are added to BillingClient.testOwned, and
 * consent is refused through UserMessagingPlatform.testConsentDenied; AppTest resets both after
 * each test. Results are read from analytics log lines, the remove-ads menu item, the banner and
 * ad views, and the latest dialog.
 */
package com.dordafen.airportinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.Purchase;
import com.dordafen.airportthai.R;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class AdsAndPurchaseTest extends AppTest {
    static MainActivity start() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /**
     * Compares whole log messages under the FirebaseAnalytics tag, so an event counts only when
     * its name is the entire message.
     */
    static boolean logged(String event) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals(event));
    }

    static boolean removeAdsShown(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_remove_ads).isVisible();
    }

    /**
     * Reads the TextView that is the first child of the container's first child, where the tests
     * expect "Ad".
     */
    static String adText(View container) {
        return ((TextView) ((ViewGroup) ((ViewGroup) container).getChildAt(0)).getChildAt(0)).getText().toString();
    }

    /**
     * Adds an airports_remove_ads purchase with purchaseState 1 and the given acknowledged flag;
     * the tests then start or resume MainActivity so that it is counted.
     */
    static void own(boolean acknowledged) throws Exception {
        BillingClient.testOwned.add(new Purchase("{\"productId\":\"airports_remove_ads\",\"purchaseState\":1,\"acknowledged\":" + acknowledged + ",\"purchaseToken\":\"t1\"}", ""));
    }

    /**
     * With nothing owned, the purchase flow ends canceled: no purchase flag is stored and the
     * remove-ads item stays visible.
     */
    @Test
    public void removeAdsOpensThePurchaseFlowWhichEndsUnpaid() throws Exception {
        MainActivity main = start();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_remove_ads));
        settle();
        assertTrue(logged("purchase_canceled"));
        assertFalse(MyApplication.prefs.getBoolean("removeadspurchased", false));
        assertTrue(removeAdsShown(main));
    }

    /**
     * The settings result is carried back by hand: the test takes the intent started for a result,
     * builds the settings screen from it, clicks premium, then hands the finished screen's result
     * code and intent back to MainActivity.
     */
    @Test
    public void settingsPremiumResultStartsThePurchaseFlow() throws Exception {
        MainActivity main = start();
        main.onSettingsClick(null);
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        screen.findViewById(R.id.premiumButton).performClick();
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(settings, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settle();
        assertTrue(logged("purchase_canceled"));
    }

    @Test
    public void anOwnedPurchaseRemovesTheAdsAndAnEmptyAnswerBringsThemBack() throws Exception {
        // Written with commit, which stores it at once, before MainActivity is built.
        MyApplication.prefsEditor.putBoolean("airport_banner_clicked", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        settle();
        View banner = main.findViewById(R.id.adContainerView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Ad", adText(banner));
        own(false);
        // Pausing and resuming makes MainActivity read the owned purchases again; the
        // unacknowledged one logs purchase_completed.
        controller.pause().resume();
        settle();
        assertTrue(MyApplication.prefs.getBoolean("removeadspurchased", false));
        assertTrue(logged("purchase_completed"));
        assertFalse(removeAdsShown(main));
        assertEquals(View.GONE, banner.getVisibility());
        // The flag also hides both ad slots of a Flight screen opened afterwards.
        Flight flight = FlightTest.open("f1", false);
        assertEquals(View.GONE, flight.findViewById(R.id.greklam).getVisibility());
        assertEquals(View.GONE, flight.findViewById(R.id.reklam).getVisibility());
        // Once the purchase is gone, the next resume clears the flag and brings back the menu item
        // and the banner.
        BillingClient.testOwned.clear();
        controller.pause().resume();
        settle();
        assertFalse(MyApplication.prefs.getBoolean("removeadspurchased", false));
        assertTrue(removeAdsShown(main));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Ad", adText(banner));
    }

    /**
     * An acknowledged purchase owned before start sets the flag without logging
     * purchase_completed.
     */
    @Test
    public void anAcknowledgedPurchaseCountsAtOnce() throws Exception {
        own(true);
        MainActivity main = start();
        assertTrue(MyApplication.prefs.getBoolean("removeadspurchased", false));
        assertFalse(logged("purchase_completed"));
        assertFalse(removeAdsShown(main));
    }

    /**
     * Flight fills one of three slots in order: the airport's own banner (f16), else another app's
     * promo (f6), else the ad view (f1); the banner button and the promo each open a store page.
     */
    @Test
    public void flightShowsItsAirportsBannerElseThePromoElseTheAdView() throws Exception {
        Flight banner = FlightTest.open("f16", false);
        assertEquals(View.VISIBLE, banner.findViewById(R.id.banner).getVisibility());
        assertEquals("Phuket island guide", FlightTest.text(banner, R.id.bannerTitle));
        banner.findViewById(R.id.bannerButton).performClick();
        assertEquals("market://details?id=com.example.phuketguide", shadowOf(banner).getNextStartedActivity().getDataString());
        assertEquals(View.GONE, banner.findViewById(R.id.reklam).getVisibility());

        Flight promo = FlightTest.open("f6", false);
        assertEquals(View.GONE, promo.findViewById(R.id.banner).getVisibility());
        assertEquals(View.VISIBLE, promo.findViewById(R.id.reklam).getVisibility());
        assertEquals("Chiang Mai", FlightTest.text(promo, R.id.reklam_city));
        promo.findViewById(R.id.reklam).performClick();
        assertEquals("market://details?id=com.example.chiangmaiguide", shadowOf(promo).getNextStartedActivity().getDataString());

        Flight ad = FlightTest.open("f1", false);
        assertEquals(View.GONE, ad.findViewById(R.id.reklam).getVisibility());
        assertEquals(View.VISIBLE, ad.findViewById(R.id.greklam).getVisibility());
        assertEquals("Ad", ((TextView) ((ViewGroup) ad.findViewById(R.id.adView)).getChildAt(0)).getText().toString());
    }

    /**
     * After MainActivity has started, a dialog is showing once the Flight screen's progress bar
     * hides; here that dialog is the full-screen ad.
     */
    @Test
    public void theFullScreenAdShowsOnceAFlightHasLoaded() throws Exception {
        start();
        FlightTest.loaded(FlightTest.open("f1", false));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noAdWhileConsentForbidsIt() throws Exception {
        // With consent refused, adsAllowed is false, so the banner, the Flight ad view and any
        // dialog all stay away, even with airport_banner_clicked set.
        UserMessagingPlatform.testConsentDenied = true;
        MyApplication.prefsEditor.putBoolean("airport_banner_clicked", true).commit();
        MainActivity main = start();
        assertEquals(View.GONE, main.findViewById(R.id.adContainerView).getVisibility());
        Flight flight = FlightTest.open("f1", false);
        FlightTest.loaded(flight);
        assertEquals(View.GONE, flight.findViewById(R.id.greklam).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
