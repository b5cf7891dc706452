/*
 * Runs the app under the options the class comment lists, so a person can read and see one screen,
 * rather than to assert anything. Steps run in a fixed order after start-up, and shown holds the
 * activity last reached, moved on by next whenever a step opens a screen. At the end printTexts
 * prints what is visible in shown's window, and the same window is drawn to a PNG.
 */
package com.dordafen.airportinfo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import com.dordafen.airportthai.R;
import com.squareup.picasso.PicassoProvider;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import standin.Backend;

/**
 * README's start (not one of the tests): the stand-in backend with -Ddata's file, then the app
 * from its launcher entry under Robolectric. -Dboard=true goes past the intro to the first
 * airport's board (-Darrivals=true: its arrivals), -Dflight=N opens its row N (-Dtrack=true flips
 * the switch), -Dscreen=aircraft|airport|settings|removeads goes on to that screen or action.
 * -Dheight=DP makes the screen taller. Prints the shown screen's texts and saves its picture as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Builds the activity last started from the given one, by the class its intent names; if none
     * was started this throws.
     */
    static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        Backend backend = new Backend(Paths.get(System.getProperty("data", "stubs/standin/flights.json")));
        // Port 0 lets the backend take a free port; its address is set before the app starts.
        System.setProperty("airportinfo.server", backend.start(0));
        Robolectric.setupContentProvider(PicassoProvider.class);
        if (System.getProperty("height") != null) RuntimeEnvironment.setQualifiers("+h" + System.getProperty("height") + "dp");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Builds whatever activity the manifest names as the launcher.
        Activity shown = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        MainActivity main = (MainActivity) shown;
        // Waits for the app's first backend request before settling.
        AppTest.waitFor(() -> backend.requests.size() > 0);
        AppTest.settle();
        String flight = System.getProperty("flight"), screen = System.getProperty("screen", "");
        // Any option that needs an airport board leaves the intro first; settings and removeads on
        // their own stay on it.
        if (Boolean.getBoolean("board") || Boolean.getBoolean("arrivals") || flight != null || screen.equals("airport")) {
            MainActivityTest.swipePastIntro(main.findViewById(R.id.container));
        }
        if (Boolean.getBoolean("arrivals")) {
            ((TabHost) MainActivityTest.board(main, 0).findViewById(R.id.tabHost)).setCurrentTab(1);
            // Matches a request such as /fs/xx/BKK/1?p=0&ln=en, the arrivals tab's.
            AppTest.waitFor(() -> backend.requests.stream().anyMatch(r -> r.matches("/fs/xx/\\w+/1.*")));
        }
        AppTest.settle();
        if (flight != null) {
            RecyclerView list = MainActivityTest.list(main, 0);
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            // -Dflight is a list position; a fresh holder is bound to it and its row clicked, as a
            // tap would.
            list.getAdapter().bindViewHolder(row, Integer.parseInt(flight));
            row.itemView.performClick();
            shown = next(main);
            FlightTest.loaded((Flight) shown);
            if (Boolean.getBoolean("track")) ((Switch) shown.findViewById(R.id.switch1)).toggle();
            // The aircraft screen is reached only from a flight, so -Dscreen=aircraft without
            // -Dflight changes nothing.
            if (screen.equals("aircraft")) {
                shown.onOptionsItemSelected(new RoboMenuItem(R.id.action_aircraft));
                shown = next(shown);
            }
        }
        if (screen.equals("airport")) {
            // Opened from the main menu; with -Dflight also set, this replaces the flight screen
            // as shown.
            main.onOptionsItemSelected(new RoboMenuItem(R.id.action_airport));
            shown = next(main);
        }
        if (screen.equals("settings")) {
            // The settings screen is opened, its premium button pressed, and its result handed
            // back to main as if it had finished; shown stays on settings.
            main.onSettingsClick(null);
            shown = next(main);
            shown.findViewById(R.id.premiumButton).performClick();
            shadowOf(main).receiveResult(shown.getIntent(), shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
        }
        if (screen.equals("removeads")) main.onOptionsItemSelected(new RoboMenuItem(R.id.action_remove_ads));
        AppTest.settle();
        for (ShadowLog.LogItem event : ShadowLog.getLogsForTag("FirebaseAnalytics")) System.out.println("analytics: " + event.msg);
        View screenView = shown.getWindow().getDecorView();
        printTexts(screenView);
        Bitmap picture = Bitmap.createBitmap(screenView.getWidth(), screenView.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode lets draw put real pixels into the bitmap.
        screenView.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/screen.png");
        backend.stop();
    }

    static void printTexts(View view) {
        // A hidden view, or one with no part on screen, is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("screen: " + ((TextView) view).getText());
        // Non-groups end the loop at once; children are visited depth first, in order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
