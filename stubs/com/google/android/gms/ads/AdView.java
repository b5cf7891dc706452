// Stand-in for Google Mobile Ads: a banner that shows a plain grey "Ad" box.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /**
     * Fetches nothing; adds a local grey box 50 dp high where the library loads a network ad.
     */
    public void loadAd(AdRequest request) {
        removeAllViews();
        TextView tv = new TextView(getContext());
        tv.setText("Ad");
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);
        tv.setBackgroundColor(Color.GRAY);
        int h = (int) (50 * getResources().getDisplayMetrics().density + 0.5f);
        addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, h));
    }

    public void destroy() {
        removeAllViews();
    }
}
