/*
 * Robolectric checks of screens reached from MainActivity: the airport screen, opened both from
 * the board's airport name and from the menu, and the notification channel and saved push token
 * set up at start.
 */
package com.dordafen.airportinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.dordafen.airportthai.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class ScreensTest extends AppTest {
    @Test
    public void theAirportsNameAndTheMenuOpenTheAirportWithItsInfo() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.swipePastIntro(main.findViewById(R.id.container));
        // Waits for BKK's info before the click, since the screen opened below must show its phone
        // number.
        waitFor(() -> MyApplication.airportInfo.has("BKK"));
        MainActivityTest.board(main, 0).findViewById(R.id.AirportName).performClick();
        Intent byName = shadowOf(main).getNextStartedActivity();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_airport));
        Intent byMenu = shadowOf(main).getNextStartedActivity();
        // Both ways must start the airport screen with the same extras, compared through their
        // text form.
        assertEquals(byName.getExtras().toString(), byMenu.getExtras().toString());
        Airport airport = Robolectric.buildActivity(Airport.class, byMenu).setup().get();
        assertEquals("Suvarnabhumi Airport", airport.getTitle().toString());
        String info = ((TextView) airport.findViewById(R.id.infoText)).getText().toString();
        assertTrue(info, info.contains("phone: +66 2 000 0000"));
    }

    @Test
    public void theChannelHasTheAppsSoundAndThePushTokenIsKept() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationChannel channel = ((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("flights");
        // The sound is the app's raw resource, addressed by package name and resource id.
        assertEquals("android.resource://com.dordafen.airportthai/" + R.raw.whoeeep, channel.getSound().toString());
        // The token arrives later, so the test waits for a non-empty value under "token" before
        // the check.
        waitFor(() -> MyApplication.prefs.getString("token", "").length() > 0);
        assertFalse(MyApplication.prefs.getString("token", "").isEmpty());
    }
}
