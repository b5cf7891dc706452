package com.dordafen.airportinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dordafen.airportthai.R;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {
    static void swipePastIntro(ViewPager pager) throws InterruptedException {
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        for (int i = 0; i < 20 && !MyApplication.introShown; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pager.computeScroll(); // what drawing a frame does
        }
        assertTrue(MyApplication.introShown);
    }

    /** The board fragment of airport index, once its view exists. */
    static View board(MainActivity activity, int index) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            MainActivity.SectionFragment section = (MainActivity.SectionFragment) f;
            if (!section.isIntro && section.sectionNumber == index && section.getView() != null) return section.getView();
        }
        return null;
    }

    static RecyclerView list(MainActivity activity, int index) {
        return board(activity, index).findViewById(R.id.list);
    }

    static String row(RecyclerView list, int position, int id) {
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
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
    public void swipePastTheIntroDropsItAndShowsTheBar() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.container);
        swipePastIntro(pager);
        assertEquals(MyApplication.airports.length(), pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(activity.getSupportActionBar().isShowing());
        UnderlinePageIndicator indicator = activity.findViewById(R.id.mainindicators);
        System.out.println("BOARD " + ((TextView) board(activity, 0).findViewById(R.id.AirportName)).getText());
    }

    @Test
    public void boardFillsBothTabs() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> board(activity, 0) != null && list(activity, 0).getAdapter().getItemCount() > 0);
        RecyclerView list = list(activity, 0);
        System.out.println("ROWS " + list.getAdapter().getItemCount() + " " + backend.requests);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) System.out.println(row(list, i, R.id.rowTime) + " " + row(list, i, R.id.rowFlight) + " " + row(list, i, R.id.rowAirport) + " " + row(list, i, R.id.rowStatus));
        TabHost tabs = board(activity, 0).findViewById(R.id.tabHost);
        tabs.setCurrentTab(1);
        waitFor(() -> backend.requests.stream().anyMatch(r -> r.startsWith("/fs/xx/BKK/1")));
        settle();
        System.out.println("ROWS " + list.getAdapter().getItemCount() + " " + backend.requests);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) System.out.println(row(list, i, R.id.rowTime) + " " + row(list, i, R.id.rowFlight) + " " + row(list, i, R.id.rowAirport) + " " + row(list, i, R.id.rowStatus));
    }
}
