/*
 * Robolectric tests that drive MainActivity through its intro, airport boards, tabs, paging,
 * search, refresh and a failing backend, checking both the views and the paths recorded in
 * backend.requests. The static helpers are also used by other tests: swipePastIntro leaves the
 * intro, board finds an airport's fragment view, list takes that board's RecyclerView, and row
 * reads one row's texts. Checks that need loaded data first wait with AppTest's waitFor.
 */
package com.dordafen.airportinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.dordafen.airportthai.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTest {
    static void swipePastIntro(ViewPager pager) throws InterruptedException {
        pager.beginFakeDrag();
        // Dragging the content left by 70% of the page width is enough for the pager to settle on
        // the next page when the drag ends.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        // At most 20 rounds of 100 ms, about 2 s of looper time, ending as soon as the app marks
        // the intro shown.
        for (int i = 0; i < 20 && !MyApplication.introShown; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pager.computeScroll(); // what drawing a frame does
        }
        assertTrue(MyApplication.introShown);
    }

    /** The board fragment of airport index, once its view exists. */
    static View board(MainActivity activity, int index) {
        // Any fragment that is not a SectionFragment makes the cast throw; null comes back while
        // the wanted board has no view, which lets waitFor poll this.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            MainActivity.SectionFragment section = (MainActivity.SectionFragment) f;
            if (!section.isIntro && section.sectionNumber == index && section.getView() != null) return section.getView();
        }
        return null;
    }

    /** The app started, once the first airport's board has its 12 flights. */
    static MainActivity startWithFirstBoard() throws InterruptedException {
        // No swipe here: the wait relies on the first airport's board being made while the intro
        // is still current.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> board(activity, 0) != null && list(activity, 0).getAdapter().getItemCount() == 12);
        return activity;
    }

    static RecyclerView list(MainActivity activity, int index) {
        // Throws while the board is missing, so waits check board first.
        return board(activity, index).findViewById(R.id.list);
    }

    /** A row's time, flight, airport and status. */
    static String row(RecyclerView list, int position) {
        // Binding a fresh holder of view type 0 reads any position, laid out or not.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        String text = "";
        for (int id : new int[] {R.id.rowTime, R.id.rowFlight, R.id.rowAirport, R.id.rowStatus}) text += "|" + ((TextView) holder.itemView.findViewById(id)).getText();
        // Drops the leading bar, giving e.g. "6:10 AM|TG 2105|Phuket|Landed".
        return text.substring(1);
    }

    @Test
    public void startsOnTheIntroWithItsTilesAndNoActionBar() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.container);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(MyApplication.airports.length() + 1, pager.getAdapter().getCount());
        for (int i = 0; i < 15; i++) {
            ImageView tile = activity.findViewById(activity.getResources().getIdentifier("img" + i, "id", activity.getPackageName()));
            assertNotNull(tile.getDrawable());
        }
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void swipePastTheIntroDropsItShowsTheBarAndBindsTheIndicator() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.container);
        swipePastIntro(pager);
        // Dropping the intro takes one page off and makes the first airport item 0.
        assertEquals(MyApplication.airports.length(), pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals("Suvarnabhumi Airport", ((TextView) board(activity, 0).findViewById(R.id.AirportName)).getText().toString());
        assertSame(pager, ReflectionHelpers.getField(activity.findViewById(R.id.mainindicators), "pager"));
    }

    @Test
    public void boardShowsTheAirportAndFillsBothTabs() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        swipePastIntro(activity.findViewById(R.id.container));
        waitFor(() -> board(activity, 0) != null && list(activity, 0).getAdapter().getItemCount() == 12);
        View board = board(activity, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("BKK, Bangkok, Thailand", ((TextView) board.findViewById(R.id.AirportCode)).getText().toString());
        // The text must end with a four-digit year starting with 2, a space, two digits, a colon
        // or space, and two digits.
        assertTrue(((TextView) board.findViewById(R.id.Date)).getText().toString().matches(".*2\\d\\d\\d \\d\\d[: ]\\d\\d"));
        RecyclerView list = list(activity, 0);
        assertEquals("6:10 AM|TG 2105|Phuket|Landed", row(list, 0));
        assertEquals("9:05 AM|PG 271|Phuket|Delayed", row(list, 4));
        assertEquals("9:50 AM|DD 118|Chiang Mai|Canceled", row(list, 5));
        ((TabHost) board.findViewById(R.id.tabHost)).setCurrentTab(1);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("9:00 AM|SQ 970|Singapore Changi|Landed", row(list, 0));
        // Arrivals ask with 1 after the airport code; departures use 0.
        assertTrue(backend.requests.contains("/fs/xx/BKK/1?p=0&ln=en"));
    }

    @Test
    public void theListsEndAppendsTheNextTwelveAndRefreshStartsAgain() throws Exception {
        MainActivity activity = startWithFirstBoard();
        RecyclerView list = list(activity, 0);
        // Scrolling far brings the list's end into view, which makes the app ask for the next
        // rows; here they take it from 12 to 14.
        list.scrollBy(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() == 14);
        assertTrue(backend.requests.contains("/fs/xx/BKK/0?p=0&n&ln=en"));
        assertEquals("TG 2107", row(list, 10).split("\\|")[1]);
        board(activity, 0).findViewById(R.id.refresh).performClick();
        // The first 12 replace the list; its end still shows, so the next 12 follow again.
        waitFor(() -> backend.requests.stream().filter(r -> r.contains("&n&")).count() == 2);
        // Lets the second append finish before the count is read.
        settle();
        assertEquals(14, list.getAdapter().getItemCount());
    }

    @Test
    public void aPullAsksForTheNextP() throws Exception {
        MainActivity activity = startWithFirstBoard();
        SwipeRefreshLayout swipe = board(activity, 0).findViewById(R.id.swipeRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        waitFor(() -> backend.requests.contains("/fs/xx/BKK/0?p=1&ln=en"));
    }

    @Test
    public void theBoardReloadsEveryThreeMinutes() throws Exception {
        MainActivity activity = startWithFirstBoard();
        int asked = backend.requests.size();
        // Three minutes of looper time pass at once; any request beyond the count taken before
        // shows that a reload ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        waitFor(() -> backend.requests.size() > asked);
    }

    @Test
    public void leftAndRightWrapRoundTheAirports() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.container);
        swipePastIntro(pager);
        int last = MyApplication.airports.length() - 1;
        // Left from airport 0 wraps to the last; that board then exists, so its right button can
        // wrap back to 0.
        board(activity, 0).findViewById(R.id.LeftButton).performClick();
        assertEquals(last, pager.getCurrentItem());
        board(activity, last).findViewById(R.id.RightButton).performClick();
        assertEquals(0, pager.getCurrentItem());
        board(activity, 0).findViewById(R.id.RightButton).performClick();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void searchFiltersTheRowsAndTheClearIconShowsThemAll() throws Exception {
        MainActivity activity = startWithFirstBoard();
        RecyclerView list = list(activity, 0);
        EditText search = board(activity, 0).findViewById(R.id.Search);
        search.requestFocus();
        search.setText("Phuket");
        assertEquals(4, list.getAdapter().getItemCount());
        // Lower-case, partial text still finds TG 403.
        search.setText("tg 40");
        assertEquals("TG 403", row(list, 0).split("\\|")[1]);
        // The short list shows its end, so the next 12 come, and filtered too.
        waitFor(() -> backend.requests.contains("/fs/xx/BKK/0?p=0&n&ln=en"));
        settle();
        // Rows appended later are filtered too, leaving one match.
        assertEquals(1, list.getAdapter().getItemCount());
        // A touch lifted one pixel inside the right edge lands on the clear icon; the 300 ms idle
        // lets the clearing run.
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, search.getRight() - 1, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("", search.getText().toString());
        // Every loaded row shows again, the appended ones included.
        assertEquals(14, list.getAdapter().getItemCount());
    }

    @Test
    public void anErrorAnswerLeavesTheBoardAsItWasAndUsable() throws Exception {
        MainActivity activity = startWithFirstBoard();
        RecyclerView list = list(activity, 0);
        // Drops everything through the last colon, so an address ending in :8080 gives 8080.
        int port = Integer.parseInt(System.getProperty("airportinfo.server").replaceAll(".*:", ""));
        backend.stop();
        View refresh = board(activity, 0).findViewById(R.id.refresh);
        refresh.performClick();
        // The refresh view's animation being cleared marks the end of the failed attempt.
        waitFor(() -> refresh.getAnimation() == null);
        assertEquals(12, list.getAdapter().getItemCount());
        // Restarting on the same port lets the address set earlier reach the backend again.
        backend.start(port);
        ((TabHost) board(activity, 0).findViewById(R.id.tabHost)).setCurrentTab(1);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
    }
}
