package com.dordafen.airportinfo;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.text.format.DateFormat;

import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App-wide state: the preferences, the favourites, the airports and settings read from
 * assets/airports.json, what the flights server sent, consent and the full-screen ad.
 */
public class MyApplication extends Application {
    private static MyApplication instance;
    static SharedPreferences prefs;
    static SharedPreferences.Editor prefsEditor;
    static Set<String> favorites;
    static JSONArray airports;
    static JSONObject config;
    static JSONArray promoApps;
    static JSONObject promoTexts;
    static String appCode;
    static JSONObject airportInfo;
    static JSONArray messages;
    static JSONObject messageMeta;
    static boolean introShown;
    static ConsentManager consentManager;
    static AdController adController;
    private final Map<String, Long> times = new HashMap<>();
    Activity activity;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        favorites = new HashSet<>(prefs.getStringSet("favs", new HashSet<>()));
        introShown = false;
        airportInfo = new JSONObject();
        consentManager = new ConsentManager(this);
        adController = new AdController();
        try (InputStream in = getAssets().open("airports.json")) {
            JSONObject data = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            airports = data.getJSONArray("airports");
            config = data.getJSONObject("config");
            promoApps = data.optJSONArray("promoApps");
            promoTexts = data.optJSONObject("promoTexts");
            appCode = data.getString("appCode");
        } catch (Exception e) {
            throw new IllegalStateException("assets/airports.json", e);
        }
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).requestTransformer(request ->
                    request.buildUpon().setUri(Uri.parse(serverUrl(request.uri.toString()))).build()).build());
        } catch (IllegalStateException setByAnEarlierStartInThisProcess) {
        }
    }

    /**
     * The setting -Dairportinfo.server=http://127.0.0.1:PORT points the two hosts of the code,
     * flights.example and backend.example, at a stand-in server; unset, URLs stay as they are.
     */
    static String serverUrl(String url) {
        String server = System.getProperty("airportinfo.server");
        return server == null ? url : url.replaceFirst("^https?://(flights|backend)\\.example", server);
    }

    static boolean is24HourFormat() {
        return DateFormat.is24HourFormat(instance);
    }

    /** The value of key + "_" + the language in use (e.g. "name_th"), else that of key. */
    String getLocalized(JSONObject object, String key) {
        String value = object.optString(key + "_" + Locale.getDefault().getLanguage());
        return value.isEmpty() ? object.optString(key) : value;
    }

    String formatTemperature(int celsius) {
        return celsius + "°C";
    }

    String formatDistance(String km) {
        return km + " km";
    }

    void markTime(String key) {
        times.put(key, SystemClock.elapsedRealtime());
    }

    boolean hasElapsed(String key, long ms) {
        Long time = times.get(key);
        return time == null || SystemClock.elapsedRealtime() - time >= ms;
    }

    /** The screen that the full-screen ad is shown over once its content has loaded. */
    void attachActivity(Activity activity) {
        this.activity = activity;
    }

    void prepareAds() {
        adController.load(this);
    }

    /** An ad that was shown is replaced when the user comes back. */
    void onAppResumed() {
        adController.load(this);
    }
}
