/*
 * Reuses Airport's screen setup, then replaces the title with the "from" and "to" extras and the
 * text with the aircraft JSON passed in by Flight, rendered through Airport.lines.
 */
package com.dordafen.airportinfo;

import android.os.Bundle;
import android.widget.TextView;

import com.dordafen.airportthai.R;

import org.json.JSONException;
import org.json.JSONObject;

/** The aircraft of a flight, as Flight received it: its info ("i"), "a" and "s". */
public class Aircraft extends Airport {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("from") + " - " + getIntent().getStringExtra("to"));
        try {
            // A missing "i" object throws JSONException, which is caught, so the text
            // Airport.onCreate set stays; a missing "s" adds no lines.
            JSONObject aircraft = new JSONObject(getIntent().getStringExtra("aircraft"));
            ((TextView) findViewById(R.id.infoText)).setText(lines(aircraft.getJSONObject("i")) + "\n" + aircraft.opt("a") + "\n\n" + lines(aircraft.optJSONObject("s")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
