package com.dordafen.airportinfo;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/** A request for one JSON object from the app's servers. */
public class AppJsonRequest extends JsonObjectRequest {
    public AppJsonRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, MyApplication.serverUrl(url), null, listener, errorListener);
    }
}
