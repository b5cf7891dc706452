/*
 * A board request built like AppJsonRequest, whose constructor passes the URL through
 * MyApplication.serverUrl before Volley sends it.
 */
package com.dordafen.airportinfo;

import com.android.volley.Response;

import org.json.JSONObject;

/** A board's request to the flights server. */
public class FlightsRequest extends AppJsonRequest {
    public FlightsRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }
}
