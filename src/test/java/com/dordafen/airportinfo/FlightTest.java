/*
 * Tests the Flight screen against the sample data. open starts Flight with a flight from the same
 * file the Backend serves, in the form a board row uses, and loaded waits until the progress bar
 * hides after the server's answers. The tests cover the details shown, the status, the aircraft
 * and weather, the tracking switch with its favourites and push requests, the blinking clock after
 * the screen returns, and the home arrow.
 */
package com.dordafen.airportinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dordafen.airportthai.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class FlightTest extends AppTest {
    /** Flight started as a board row starts it, with a flight of the sample data. */
    static Flight open(String id, boolean arrivals) throws Exception {
        // Reads the file directly, so the flight under test matches the one the backend knows.
        JSONArray flights = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standin/flights.json")), "UTF-8")).getJSONArray("flights");
        for (int i = 0; i < flights.length(); i++) {
            if (!flights.getJSONObject(i).getString("id").equals(id)) continue;
            Intent intent = new Intent().putExtra("flight", flights.getJSONObject(i).toString()).putExtra("arrivals", arrivals ? "1" : "0");
            return Robolectric.buildActivity(Flight.class, intent).setup().get();
        }
        // An id missing from the sample data fails the test, naming that id.
        throw new AssertionError(id);
    }

    static String text(Flight flight, int id) {
        return ((TextView) flight.findViewById(id)).getText().toString();
    }

    static void loaded(Flight flight) throws InterruptedException {
        // Takes the progress bar turning GONE as the sign that Flight's requests have been
        // answered.
        waitFor(() -> flight.findViewById(R.id.progressBar2).getVisibility() == View.GONE);
    }

    /**
     * Binds row 4 of the first board directly, without layout, and follows its click: the started
     * intent carries arrivals "0" and opens PG 271. The expected times agree with the delay text:
     * 9:05 scheduled and 9:50 estimated are 45 minutes apart, shown as Delayed 0:45.
     */
    @Test
    public void aTappedRowOpensTheDelayedFlightWithItsDetails() throws Exception {
        MainActivity main = MainActivityTest.startWithFirstBoard();
        RecyclerView list = MainActivityTest.list(main, 0);
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 4);
        row.itemView.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("0", started.getStringExtra("arrivals"));
        Flight flight = Robolectric.buildActivity(Flight.class, started).setup().get();
        assertEquals("PG 271", flight.getTitle().toString());
        assertEquals("Suvarnabhumi (BKK)", text(flight, R.id.airportFrom));
        assertEquals("Phuket (HKT)", text(flight, R.id.airportTo));
        assertNotNull(((ImageView) flight.findViewById(R.id.flagFrom)).getDrawable());
        assertEquals("Delayed 0:45", text(flight, R.id.statusText));
        assertEquals(R.drawable.statusnotok_2x, shadowOf(((ImageView) flight.findViewById(R.id.statusImg)).getDrawable()).getCreatedFromResId());
        assertEquals("9:05 AM", text(flight, R.id.schedTimeFrom));
        assertEquals("9:50 AM", text(flight, R.id.estimTimeFrom));
        assertEquals("Wed 16 December", text(flight, R.id.schedDateFrom));
        assertEquals("1", text(flight, R.id.terminalFrom));
        assertEquals("A4", text(flight, R.id.gateFrom));
        assertEquals("11:15 AM", text(flight, R.id.estimTimeTo));
        assertEquals("Bangkok Airways", text(flight, R.id.airlineName));
        assertEquals(View.GONE, flight.findViewById(R.id.cds1).getVisibility());
        assertEquals("675 km", text(flight, R.id.km));
        assertEquals("01:25", text(flight, R.id.time));
        assertEquals(View.VISIBLE, flight.findViewById(R.id.diagram).getVisibility());
        // timeFrom is a running clock, so only its HH:MM form is checked.
        assertTrue(text(flight, R.id.timeFrom).matches("\\d\\d:\\d\\d"));
    }

    /**
     * The canceled flight f6 shows the same not-ok status image as a delayed one and hides the
     * route diagram.
     */
    @Test
    public void aCancelledFlightShowsItsStatusWithoutTheRoute() throws Exception {
        Flight flight = open("f6", false);
        assertEquals("Canceled", text(flight, R.id.statusText));
        assertEquals(R.drawable.statusnotok_2x, shadowOf(((ImageView) flight.findViewById(R.id.statusImg)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, flight.findViewById(R.id.diagram).getVisibility());
    }

    /**
     * After loading, the backend must have recorded the request for BKK to HKT carrying the
     * flight's code, id and language; f1 then shows its aircraft type, its menu item and four
     * forecast rows for the origin.
     */
    @Test
    public void aircraftAndWeatherFillAndTheMenuOpensTheAircraft() throws Exception {
        Flight flight = open("f1", false);
        loaded(flight);
        assertTrue(backend.requests.contains("/fs/w/BKK/HKT/TG2105/f1?&ln=en"));
        Button aircraft = flight.findViewById(R.id.aircraftType);
        assertEquals("Airbus A320-200", aircraft.getText().toString());
        assertEquals(View.VISIBLE, aircraft.getVisibility());
        assertNotNull(((Toolbar) flight.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_aircraft));
        assertEquals(View.VISIBLE, flight.findViewById(R.id.weatherDate).getVisibility());
        LinearLayout from = flight.findViewById(R.id.weatherFrom);
        assertEquals(4, from.getChildCount());
        // 31°C is the form MyApplication.formatTemperature gives for 31.
        assertEquals("31°C", ((TextView) from.getChildAt(0).findViewById(R.id.weather_big_temp)).getText().toString());
        assertTrue(((LinearLayout) flight.findViewById(R.id.weatherTo)).getChildCount() > 1);
        // The aircraft menu item starts Aircraft with "from" set to BKK, and that screen's text
        // includes a line made by Airport.lines.
        flight.onOptionsItemSelected(new RoboMenuItem(R.id.action_aircraft));
        Intent started = shadowOf(flight).getNextStartedActivity();
        assertEquals("BKK", started.getStringExtra("from"));
        Aircraft screen = Robolectric.buildActivity(Aircraft.class, started).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.infoText)).getText().toString().contains("model: A320-200"));
    }

    /**
     * Without aircraft data both aircraft rows hide and the menu item is not added at all, so
     * findItem returns null rather than a hidden item.
     */
    @Test
    public void withoutAircraftDataBothAircraftRowsHide() throws Exception {
        Flight flight = open("f6", false);
        loaded(flight);
        assertEquals(View.GONE, flight.findViewById(R.id.aircraftLine).getVisibility());
        assertEquals(View.GONE, flight.findViewById(R.id.aircraftLine2).getVisibility());
        assertNull(((Toolbar) flight.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_aircraft));
    }

    /**
     * Tracking needs the push token that MainActivity stores in the "token" preference, so
     * MainActivity is started and the token awaited first.
     */
    @Test
    public void theSwitchTracksAndUntracksTheFlight() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> !MyApplication.prefs.getString("token", "").isEmpty());
        Flight flight = open("f16", true);
        // Checking the switch stores this key in the favs preference and makes the backend record
        // one subscription, through a request under /push/atrack/th/ ending in the language, the
        // key and 1; a fresh Flight for the same flight then opens already checked.
        String key = "TG~2106~1~BKK~2026~12~16";
        ((Switch) flight.findViewById(R.id.switch1)).setChecked(true);
        assertTrue(MyApplication.prefs.getStringSet("favs", null).contains(key));
        waitFor(() -> backend.subscriptions.size() == 1);
        assertTrue(backend.requests.stream().anyMatch(r -> r.startsWith("/push/atrack/th/") && r.endsWith("~en~" + key + "~1")));
        assertTrue(((Switch) open("f16", true).findViewById(R.id.switch1)).isChecked());
        ((Switch) flight.findViewById(R.id.switch1)).setChecked(false);
        // Unchecking removes the key from the in-memory favourites and the backend's subscription.
        assertFalse(MyApplication.favorites.contains(key));
        waitFor(() -> backend.subscriptions.isEmpty());
    }

    /**
     * Without MainActivity no token exists, so checking the switch stores no favourite and sends
     * nothing under /push/; settle is used because no event marks the end.
     */
    @Test
    public void withoutATokenTrackingChangesNothing() throws Exception {
        Flight flight = open("f16", true);
        ((Switch) flight.findViewById(R.id.switch1)).setChecked(true);
        settle();
        assertTrue(MyApplication.favorites.isEmpty());
        assertTrue(backend.requests.stream().noneMatch(r -> r.startsWith("/push/")));
    }

    /**
     * After a restart, as if coming back from another screen, the clock must still change: its
     * colon appears or disappears between two half-second steps of the main looper.
     */
    @Test
    public void theClocksTickAgainAfterAnotherScreen() throws Exception {
        ActivityController<Flight> controller = Robolectric.buildActivity(Flight.class, open("f1", false).getIntent()).setup();
        controller.pause().stop().restart().start().resume();
        TextView clock = controller.get().findViewById(R.id.timeFrom);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        boolean colon = clock.getText().toString().contains(":");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(colon, clock.getText().toString().contains(":"));
    }

    /**
     * The home arrow finishes the screen.
     */
    @Test
    public void theHomeArrowLeaves() throws Exception {
        Flight flight = open("f6", false);
        flight.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(flight.isFinishing());
    }
}
