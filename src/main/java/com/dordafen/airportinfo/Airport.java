/*
 * Shows an airport's info as plain text. onCreate looks up the "airport" extra in
 * MyApplication.airportInfo, and lines turns that JSON object into one line per key under the
 * "title" extra. Aircraft extends this screen and overwrites the title and text.
 */
package com.dordafen.airportinfo;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dordafen.airportthai.R;

import java.util.Iterator;

import org.json.JSONObject;

/** An airport: its name and the info that the flights server sent for it. */
public class Airport extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getIntent().getStringExtra("title"));
        JSONObject info = MyApplication.airportInfo.optJSONObject(getIntent().getStringExtra("airport"));
        ((TextView) findViewById(R.id.infoText)).setText(getIntent().getStringExtra("title") + "\n\n" + lines(info));
    }

    /** One "key: value" line a member. */
    static String lines(JSONObject object) {
        StringBuilder text = new StringBuilder();
        // A null object gives a null iterator, so the loop never runs and the result is empty; for
        // example, {"model":"A320-200"} becomes "model: A320-200\n".
        for (Iterator<String> keys = object == null ? null : object.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            text.append(key).append(": ").append(object.opt(key)).append('\n');
        }
        return text.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the screen but still passes the item to the superclass.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }
}
