// Stand-in for the ViewPagerIndicator library: underlines the current page.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class UnderlinePageIndicator extends View {
    private final Paint paint = new Paint();
    private ViewPager pager;
    private int position;
    private float offset;

    private final ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int pos, float off, int offPixels) {
            position = pos;
            offset = off;
            invalidate();
        }

        @Override
        public void onPageSelected(int pos) {
            position = pos;
            offset = 0;
            invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public UnderlinePageIndicator(Context context) {
        this(context, null);
    }

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The colour is fixed and nothing is read from attrs, unlike the library, whose underline
        // colour can be set by attribute.
        paint.setColor(0xFF33B5E5);
    }

    /**
     * This stub accepts null or a pager without an adapter, where the library throws
     * IllegalStateException for a pager without an adapter.
     */
    public void setViewPager(ViewPager viewPager) {
        if (pager != null) {
            pager.removeOnPageChangeListener(listener);
        }
        pager = viewPager;
        if (pager != null) {
            pager.addOnPageChangeListener(listener);
            position = pager.getCurrentItem();
        }
        offset = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PagerAdapter adapter = pager == null ? null : pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0) {
            return;
        }
        float w = getWidth() / (float) count;
        float left = (position + offset) * w;
        canvas.drawRect(left, 0, left + w, getHeight(), paint);
    }
}
