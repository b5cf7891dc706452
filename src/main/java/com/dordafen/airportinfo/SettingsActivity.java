/*
 * Shows the settings layout with its toolbar; onPremiumClick finishes the screen with RESULT_OK
 * and a "result" extra of "premium" for the screen that started it for a result.
 */
package com.dordafen.airportinfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.dordafen.airportthai.R;

/** Settings: its premium entry returns result "premium", which starts the remove-ads purchase. */
public class SettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    public void onPremiumClick(View view) {
        setResult(RESULT_OK, new Intent().putExtra("result", "premium"));
        finish();
    }
}
