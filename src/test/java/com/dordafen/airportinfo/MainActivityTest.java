package com.dordafen.airportinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.dordafen.airportthai.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {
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
}
