/*
 * Shows the detail screen for one flight from a JSON string passed in the intent. onCreate parses
 * that string into flightData, reads nested values through getValueAt's dotted paths, fills the
 * airport, status, time, terminal, codeshare and distance views, and sets the plane's position on
 * the route diagram. loadAircraft fetches aircraft and weather data asynchronously; its response
 * fills aircraftData, which the options menu and onAircraftClick then read. A Handler ticker
 * shares departureMillis, flightDurationSec, the two time formats and planeConstraints with
 * onCreate; every 500 ms it blinks both local clocks and moves the plane, and onStop removes it
 * while onRestart reposts it. The advert area is filled in order: an airport banner from config,
 * then a promoted app, then an ad view.
 */
package com.dordafen.airportinfo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.dordafen.airportthai.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

public class Flight extends BaseActivity {
    /**
     * Set from the intent extra "arrivals" being "1". It decides which airport's code and date go
     * into favKey, which airport's banner is used, and which time labels are chosen.
     */
    boolean arrivals = false;

    private ProgressBar progressBar;
    /**
     * Parsed flight JSON from the intent, and the root object that every getValueAt path starts
     * from.
     */
    private JSONObject flightData;
    /**
     * Null until the loadAircraft response arrives. Until then the options menu stays empty, so
     * the aircraft action cannot be chosen.
     */
    JSONObject aircraftData;
    /**
     * Both use HH:mm in an airport's own zone. arrivalTimeFormat is set to null when the arrival
     * zone is empty, which makes the ticker skip the arrival clock.
     */
    SimpleDateFormat departureTimeFormat, arrivalTimeFormat;
    TextView departureTimeView, arrivalTimeView;
    /**
     * Departure instant in epoch millis: the scheduled time, replaced by the actual time when that
     * gives a valid duration. Together with flightDurationSec it gives the plane's progress
     * fraction.
     */
    long departureMillis;
    ConstraintLayout diagram;
    /**
     * Flight length in whole seconds. It is the divisor for the plane's progress, both in onCreate
     * and in the ticker.
     */
    double flightDurationSec;
    String fromCode, toCode;
    /**
     * A clone of the diagram's constraints. It is created only when every time parses, so the
     * ticker checks it for null before moving the plane.
     */
    ConstraintSet planeConstraints;
    private Handler handler;
    private Runnable ticker;
    /**
     * Key for this flight in the saved favourites set, in the form given where it is built.
     * toggleTracking sends it to the server and adds it to or removes it from the set.
     */
    String favKey;
    /**
     * Package id of the promoted app. It is set only when a promo entry matches one of the
     * airports, and onReklamClick opens its store page.
     */
    String reklamPackage = null;
    /**
     * Created in onCreate and used by toggleTracking. loadAircraft builds its own queue instead of
     * using this one.
     */
    RequestQueue requestQueue;

    /**
     * The request URL is built from both airport codes, the combined airline and flight number,
     * the flight id and the language, with en_GB sent as "en". On success, key i, key a and the
     * optional key s are copied into aircraftData, and weather entries 0 and 1 go to the departure
     * and arrival panels. On error, only the progress bar is hidden.
     */
    private void loadAircraft(final String fromCode, final String toCode, final String flightNumber, final String flightId) {
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = "https://backend.example/fs/w/" + fromCode + "/" + toCode + "/" + flightNumber + "/" + flightId + "?&ln=" + (languageCode.equals("en_GB") ? "en" : languageCode);
        AppJsonRequest request = new AppJsonRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                final Button aircraftType = findViewById(R.id.aircraftType);
                progressBar.setVisibility(View.GONE);
                try {
                    // aircraftData becomes non-null before the puts. If "i" or "a" is missing, it
                    // stays partly filled and the aircraft button is never made visible.
                    aircraftData = new JSONObject();
                    aircraftData.put("i", response.getJSONObject("i"));
                    aircraftData.put("a", response.getJSONArray("a"));
                    if(response.has("s")) aircraftData.put("s", response.getJSONObject("s"));
                    aircraftType.setText(aircraftData.getJSONObject("i").getString("manufacturer") + " " + aircraftData.getJSONObject("i").getString("model"));
                    aircraftType.setVisibility(View.VISIBLE);
                } catch (Exception e) { e.printStackTrace(); }
                // Weather has its own try block, so a missing or short "w" array does not undo the
                // aircraft data shown above.
                try {
                    showWeather(0, response.getJSONArray("w").getJSONObject(0));
                    showWeather(1, response.getJSONArray("w").getJSONObject(1));
                } catch (Exception e) { e.printStackTrace(); }
                // The button is made visible only after a complete aircraft parse. While it is
                // still GONE, both aircraft rows are hidden too.
                if (aircraftType.getVisibility() == View.GONE) {
                    LinearLayout aircraftLine = findViewById(R.id.aircraftLine);
                    aircraftLine.setVisibility(View.GONE);
                    LinearLayout aircraftLine2 = findViewById(R.id.aircraftLine2);
                    aircraftLine2.setVisibility(View.GONE);
                }
                onContentLoaded(2);
                // Makes onCreateOptionsMenu run again now that aircraftData is set, so the
                // aircraft action can appear.
                invalidateOptionsMenu();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
            }
        });
        queue.add(request);
    }

    private String getValueAt(String path) {
        String result = "";
        try {
            String[] parts = path.split("\\.");
            int i;
            JSONObject item = flightData;
            for (i = 0; i < parts.length; i++) {
                if (i != parts.length-1) {
                    if (!(item.has(parts[i]))) return result;
                    item = item.getJSONObject(parts[i]);
                    continue;
                }
                if (item.has(parts[i]))
                    result = item.getString(parts[i]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Does nothing without a stored push token; in that case the favourites set is not changed
     * either. The request carries the token, language, favKey and a clock flag ("0" for 24-hour,
     * "1" otherwise), joined with "~". The set is committed before the request is sent, and both
     * listeners ignore the reply, so the saved state does not depend on the server.
     */
    public void toggleTracking(boolean track) {
        String method = track ? "track" : "untrack";
        String lang = languageCode.equals("en_GB") ? "en" : languageCode;
        String token = MyApplication.prefs.getString("token", "");
        if (token.length() == 0)
            return;
        String extra = token + "~" + lang + "~" + favKey + "~" + (MyApplication.is24HourFormat() ? "0" : "1");
        String url = String.format("https://backend.example/push/a%s/%s/%s", method, MyApplication.appCode, extra);
        if (track) MyApplication.favorites.add(favKey);
        else MyApplication.favorites.remove(favKey);
        MyApplication.prefsEditor.putStringSet("favs", MyApplication.favorites);
        MyApplication.prefsEditor.commit();
        AppJsonRequest request = new AppJsonRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {}
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {}
        });
        requestQueue.add(request);
    }
    /**
     * side 0 fills the departure panel and any other value fills the arrival panel. The method
     * returns without adding views when the JSON is null, when t is below -100, or when hum is
     * only "%". Otherwise it adds one large card for current conditions, then one small card for
     * each "list" entry.
     */
    void showWeather(int side, JSONObject weatherJson) {
        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (weatherJson == null) return;
        try {
            if (weatherJson.getInt("t") < -100) return;
            if (weatherJson.getString("hum").equals("%")) return;
            SimpleDateFormat df_day = new SimpleDateFormat("EEE dd MMMM", appLocale);
            LinearLayout weatherLayout = findViewById(side == 0 ? R.id.weatherFrom : R.id.weatherTo);
            View view = inflater.inflate(R.layout.weater_big, null);
            ImageView weather_big_img = view.findViewById(R.id.weather_big_img);
            TextView weather_big_cond = view.findViewById(R.id.weather_big_cond);
            TextView weather_big_hum = view.findViewById(R.id.weather_big_hum);
            TextView weather_big_temp = view.findViewById(R.id.weather_big_temp);
            TextView weather_big_wind = view.findViewById(R.id.weather_big_wind);
            // Icon names get a "w" prefix, have night "n." replaced by day "d." and lose ".png";
            // for example, "10n.png" becomes "w10d". The result is then looked up as a drawable in
            // this package.
            String icon = "w" + weatherJson.getString("icon").replace("n.", "d.").replace(".png", "");
            Resources res = getResources();
            weather_big_img.setImageResource(res.getIdentifier(icon, "drawable", getPackageName()));
            weather_big_cond.setText(weatherJson.getString("cond"));
            weather_big_hum.setText(getResources().getString(R.string.humidity) + ": " + weatherJson.getString("hum"));
            weather_big_wind.setText(getResources().getString(R.string.wind) + ": " + weatherJson.getString("wind"));
            int t = weatherJson.getInt("t");
            if (t > -200) weather_big_temp.setText(app.formatTemperature(t)); else weather_big_temp.setText("");
            weatherLayout.addView(view);
            JSONArray list = weatherJson.getJSONArray("list");
            for (int i=0; i < list.length(); i++) {
                view = inflater.inflate(R.layout.weather_small, null);
                ImageView weather_small_img = view.findViewById(R.id.weather_small_img);
                TextView weather_small_date = view.findViewById(R.id.weather_small_date);
                TextView weather_small_temp = view.findViewById(R.id.weather_small_temp);
                TextView weather_small_condition = view.findViewById(R.id.weather_small_condition);
                JSONObject weatherItem = list.getJSONObject(i);
                icon = "w" + weatherItem.getString("icon").replace("n.", "d.").replace(".png", "");
                weather_small_img.setImageResource(res.getIdentifier(icon, "drawable", getPackageName()));
                weather_small_condition.setText(weatherItem.getString("cond"));
                int tmin = weatherItem.getInt("tmin");
                int tmax = weatherItem.getInt("tmax");
                weather_small_temp.setText(String.format("%s / %s", app.formatTemperature(tmin), app.formatTemperature(tmax)));
                // dt is in seconds and is held as a long, so dt*1000 is computed in long
                // arithmetic and does not overflow int.
                long dt = weatherItem.getInt("dt");
                weather_small_date.setText(df_day.format(new Date(dt*1000)));
                weatherLayout.addView(view);
            }
            // The date row appears only when the large card and every small card were added
            // without an exception.
            LinearLayout weatherDate = findViewById(R.id.weatherDate);
            weatherDate.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Passes both airport codes and aircraftData, as a JSON string, to the Aircraft screen. From
     * the menu this path exists only once aircraftData holds a non-empty model.
     */
    public void onAircraftClick(View view) {
        Intent intent = new Intent(this, Aircraft.class);
        intent.putExtra("from", fromCode);
        intent.putExtra("to", toCode);
        intent.putExtra("aircraft", aircraftData.toString());
        startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flight);

        // This queue serves later tracking requests made from the switch.
        requestQueue = Volley.newRequestQueue(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams)toolbar.getLayoutParams();
        // Scroll flags of 0 keep the toolbar fixed while the content scrolls.
        params.setScrollFlags(0);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        app.attachActivity(this);

        final String json = getIntent().getStringExtra("flight");
        if (getIntent().getStringExtra("arrivals").equals("1")) arrivals = true;
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", appLocale);
        final SimpleDateFormat df_day = new SimpleDateFormat("EEE dd MMMM", appLocale);

        progressBar = findViewById(R.id.progressBar2);
        departureTimeView = findViewById(R.id.timeFrom);
        arrivalTimeView = findViewById(R.id.timeTo);

        Date scheduledDate;

        try {
            flightData = new JSONObject(json);
            setTitle(getValueAt("AirlineCode") + " " + getValueAt("FlightNumber"));
            // Started before the views are filled, so the network request runs while the rest of
            // onCreate builds the screen.
            loadAircraft(getValueAt("Departure_Airport"), getValueAt("Arrival_Airport"), getValueAt("AirlineCode") + getValueAt("FlightNumber"), getValueAt("id"));
            try {
                // The flag image is read from assets by country code. A missing file or key leaves
                // the image empty, because the exception is swallowed.
                InputStream ims = getAssets().open("flags/" + flightData.getString("Departure_Airport_cc") + ".png");
                Bitmap bmp = BitmapFactory.decodeStream(ims);
                ImageView img = findViewById(R.id.flagFrom);
                img.setImageBitmap(bmp);
                ims.close();
            } catch (Exception e) { }
            Switch switch1 = findViewById(R.id.switch1);
            String t = arrivals ? "1" : "0";
            // airline~flight~direction~airport~yyyy~MM~dd
            favKey = getValueAt("AirlineCode") + "~" + getValueAt("FlightNumber") + "~" + t + "~" + getValueAt(arrivals ? "Arrival_Airport" : "Departure_Airport") + "~" + getValueAt((arrivals ? "Arrival" : "Departure") + ".ScheduledTime.@attributes.Date").replace("-", "~");
            // The saved state is restored before the listener is attached, so setChecked here does
            // not send a track request.
            if (MyApplication.favorites.contains(favKey)) switch1.setChecked(true);
            switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton btn, final boolean checked) { runOnUiThread(new Runnable() { public void run() { toggleTracking(checked); }}); }
            });

            try {
                InputStream ims = getAssets().open("flags/" + flightData.getString("Arrival_Airport_cc") + ".png");
                Bitmap bmp = BitmapFactory.decodeStream(ims);
                ImageView img = findViewById(R.id.flagTo);
                img.setImageBitmap(bmp);
                ims.close();
            } catch (Exception e) { }
            try {
                // The code is read twice. from_code and to_code get brackets for display, while
                // fromCode and toCode stay bare for the banner and promo lookups and for the
                // Aircraft intent.
                String from_code = getValueAt("Departure.Airport.@attributes.Code");
                String to_code = getValueAt("Arrival.Airport.@attributes.Code");
                fromCode = getValueAt("Departure.Airport.@attributes.Code");
                toCode = getValueAt("Arrival.Airport.@attributes.Code");

                if (from_code.length() > 0) from_code = " (" + from_code + ")";
                if (to_code.length() > 0) to_code = " (" + to_code + ")";

                TextView airport;
                airport = findViewById(R.id.airportFrom);
                airport.setText(flightData.getString("Departure_Airport_name") + from_code);
                airport.setSelected(true);
                airport = findViewById(R.id.airportTo);
                airport.setText(flightData.getString("Arrival_Airport_name") + to_code);
                airport.setSelected(true);

                // Any status code not listed below keeps this "scheduled" text, and the check
                // after the switch then marks the flight as scheduled.
                String status = getResources().getString(R.string.scheduled);
                String timeField;
                boolean isScheduled = false;
                boolean isDeparted = false;
                boolean isActual = false;
                boolean isCancelled = false;
                boolean showDiagram = true;
                String statusColor = "#999999";
                // status codes are case-sensitive: 'a' is landed, 'd' departed, 'b' boarding, 'c' check-in
                switch (flightData.getString("StatusCode").charAt(0)) {
                    case 'S': status = getResources().getString(R.string.scheduled); isScheduled = true; break;
                    case 'U': status = getResources().getString(R.string.unknown); break;
                    case 'C': status = getResources().getString(R.string.canceled); statusColor="#ff0000"; isCancelled = true; showDiagram = false; break;
                    case 'N': status = getResources().getString(R.string.not_operational); statusColor="#ff0000"; isCancelled = true; showDiagram = false; break;
                    case 'R': status = getResources().getString(R.string.redirected); break;
                    case 'L':
                    case 'a': status = getResources().getString(R.string.landed); isDeparted = true; isActual = true; break;
                    case 'A': status = getResources().getString(R.string.en_route); isDeparted = true; break;
                    case 'd': status = getResources().getString(R.string.departed); isDeparted = true; break;
                    case 'D': status = getResources().getString(R.string.diverted); break;
                    case 'b': status = getResources().getString(R.string.boarding); break;
                    case 'c': status = getResources().getString(R.string.check_in); break;
                    default: break;
                }
                if (status.equals(getResources().getString(R.string.scheduled))) isScheduled = true;
                TextView estimFrom = findViewById(R.id.estimFrom);
                TextView estimTo = findViewById(R.id.estimTo);
                estimTo.setText(R.string.expected_time);
                // For arrivals, the departure label shows "actual" unless the flight is scheduled,
                // and the arrival label shows "actual" only once landed. For departures, the
                // arrival label shows "actual" only once landed, and the departure label shows
                // "estimated" until the flight has departed or landed.
                if (arrivals) {
                    if (!isScheduled) estimFrom.setText(R.string.actual_time);
                    if (!isActual) estimTo.setText(R.string.expected_time);
                    else estimTo.setText(R.string.actual_time);
                } else {
                    if (isActual) estimTo.setText(R.string.actual_time);
                    if (!isDeparted && !isActual) estimFrom.setText(R.string.estim_time);
                    else estimFrom.setText(R.string.actual_time);
                }
                // Chooses between 24-hour and 12-hour time strings, which the feed provides as
                // separate attributes.
                timeField = MyApplication.is24HourFormat() ? "Time24" : "Time";
                int delay = flightData.getInt("DelayAmount");
                // Cancelled flights never show a delay. A "scheduled" or "en route" status is
                // renamed "delayed"; other statuses keep their name. In both cases the delay time
                // is appended and the colour turns red.
                if (!isCancelled && delay > 5) {
                    if (status.equals(getResources().getString(R.string.scheduled)) || status.equals(getResources().getString(R.string.en_route))) status = getResources().getString(R.string.delayed);
                    status += " " + flightData.getJSONObject("DelayTime").getString(timeField);
                    statusColor = "#ff0000";
                }

                TextView status_text = findViewById(R.id.statusText);
                // statusColor is only compared here. The red value is what switches the status icon
                // to the not-ok image.
                if (statusColor.equals("#ff0000")) {
                    ImageView status_img = findViewById(R.id.statusImg);
                    status_img.setImageResource(R.drawable.statusnotok_2x);
                }
                TextView dateFromLabel = findViewById(R.id.schedDateFrom);
                try {
                    // An empty or malformed date makes parse throw, and the label is then cleared.
                    scheduledDate = df.parse(getValueAt("Departure.ScheduledTime.@attributes.Date"));
                    dateFromLabel.setText(df_day.format(scheduledDate));
                } catch (Exception e) { dateFromLabel.setText(""); }

                // The dateFrom and dateTo labels show the device's current date, not a date from
                // the flight data.
                Date now = new Date();
                dateFromLabel = findViewById(R.id.dateFrom);
                dateFromLabel.setText(df_day.format(now));
                dateFromLabel = findViewById(R.id.dateTo);
                dateFromLabel.setText(df_day.format(now));
                dateFromLabel = findViewById(R.id.schedTimeFrom);
                dateFromLabel.setText(getValueAt("Departure.ScheduledTime.@attributes." + timeField));
                dateFromLabel = findViewById(R.id.estimDateFrom);
                try {
                    scheduledDate = df.parse(getValueAt("Departure.ActualTime.@attributes.Date"));
                    dateFromLabel.setText(df_day.format(scheduledDate));
                } catch (Exception e) { dateFromLabel.setText(""); }
                dateFromLabel = findViewById(R.id.estimTimeFrom);
                dateFromLabel.setText(getValueAt("Departure.ActualTime.@attributes." + timeField));
                dateFromLabel = findViewById(R.id.terminalFrom);
                dateFromLabel.setText(getValueAt("Departure.Terminal.@attributes.Value"));
                dateFromLabel = findViewById(R.id.gateFrom);
                dateFromLabel.setText(getValueAt("Departure.Gate.@attributes.Value"));
                dateFromLabel = findViewById(R.id.terminalTo);
                dateFromLabel.setText(getValueAt("Arrival.Terminal.@attributes.Value"));
                dateFromLabel = findViewById(R.id.gateTo);
                dateFromLabel.setText(getValueAt("Arrival.Gate.@attributes.Value"));
                status_text.setText(status);

                TextView tv = findViewById(R.id.airlineName);
                tv.setText(getValueAt("Airline"));
                ImageView img = findViewById(R.id.airlineImg);
                Picasso.get()
                        .load("https://backend.example/uploads/air/" + getValueAt("AirlineCode") + ".png")
                        .into(img);

                // Entry 0 is never shown. The loop starts at 1, and fewer than two entries hide
                // both codeshare rows.
                JSONArray codeshares = flightData.getJSONArray("codeshare");
                if (codeshares.length() < 2) {
                    findViewById(R.id.cds1).setVisibility(View.GONE);
                    findViewById(R.id.cds2).setVisibility(View.GONE);
                } else {
                    LinearLayout cdsLayout = findViewById(R.id.codeshareLayout);
                    for (int i = 1; i < codeshares.length(); i++) {
                        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = inflater.inflate(R.layout.codeshare, null);
                        String cdflt = codeshares.getString(i);
                        TextView cds = view.findViewById(R.id.codeshare_flight);
                        cds.setText(cdflt);
                        // The text before the first space is used as the airline code for the
                        // codeshare logo.
                        cdflt = cdflt.split(" ")[0];
                        ImageView cdimg = view.findViewById(R.id.codeshare_img);
                        Picasso.get()
                                .load("http://backend.example/uploads/air/" + cdflt + ".png")
                                .into(cdimg);
                        cdsLayout.addView(view);
                    }
                }

                // great-circle distance between the two airports, in metres
                try {
                    // A missing coordinate is "", which makes parseFloat throw. The catch then
                    // turns the diagram off.
                    double lat1 = Float.parseFloat(getValueAt("Departure_Airport_lat"));
                    double lon1 = Float.parseFloat(getValueAt("Departure_Airport_lng"));
                    double lat2 = Float.parseFloat(getValueAt("Arrival_Airport_lat"));
                    double lon2 = Float.parseFloat(getValueAt("Arrival_Airport_lng"));
                    lat1 = lat1 * Math.PI / 180.0;
                    lat2 = lat2 * Math.PI / 180.0;
                    double dLon = (lon1 - lon2) * Math.PI / 180.0;
                    // Spherical law of cosines: acos gives the central angle in radians, which is
                    // turned into degrees and scaled by fixed factors into metres, then shown as
                    // whole kilometres.
                    double dist = Math.acos(Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLon)) * 180.0 / Math.PI * 60.0 * 1.1515 * 1.609344 * 1000.0;
                    ((TextView)findViewById(R.id.km)).setText(app.formatDistance(""+(int)(dist / 1000)));
                } catch (Exception e) { showDiagram = false; }

                ((TextView) findViewById(R.id.schedDateTo)).setText("");
                ((TextView) findViewById(R.id.schedTimeTo)).setText("");
                ((TextView) findViewById(R.id.estimDateTo)).setText("");
                ((TextView) findViewById(R.id.estimTimeTo)).setText("");

                // For an ID it does not recognise, including "", TimeZone.getTimeZone returns GMT.
                // That is why the arrival clock checks for an empty zone and drops its format
                // instead.
                departureTimeFormat = new SimpleDateFormat("HH:mm");
                departureTimeFormat.setTimeZone(TimeZone.getTimeZone(getValueAt("Departure.TimeZone.@attributes.TimeZone")));
                departureTimeView.setText(departureTimeFormat.format(new Date()));
                arrivalTimeFormat = new SimpleDateFormat("HH:mm");
                arrivalTimeFormat.setTimeZone(TimeZone.getTimeZone(getValueAt("Arrival.TimeZone.@attributes.TimeZone")));
                if (getValueAt("Arrival.TimeZone.@attributes.TimeZone").length() > 0) arrivalTimeView.setText(arrivalTimeFormat.format(new Date())); else { arrivalTimeView.setText(""); arrivalTimeFormat = null; }

                handler = new Handler(app.getMainLooper());
                // ticks the local clocks (blinking colon) and moves the plane along the route
                ticker = new Runnable() {
                    boolean flash = false;

                    @Override
                    public void run() {
                        // flash alternates on each run, so the colon is replaced by a space on
                        // every other 500 ms tick, which makes it blink.
                        flash = !flash;
                        Date date = new Date();
                        String text1 = departureTimeFormat.format(date);
                        if (flash) text1 = text1.replace(':', ' ');
                        departureTimeView.setText(text1);

                        if (arrivalTimeFormat != null) {
                            String text2 = arrivalTimeFormat.format(date);
                            if (flash) text2 = text2.replace(':', ' ');
                            arrivalTimeView.setText(text2);
                        }

                        if (diagram != null && planeConstraints != null && diagram.getVisibility() == View.VISIBLE) {
                            // Elapsed time is cut to whole seconds by long division, then divided
                            // by the duration and clamped to 0–1 to give the plane's horizontal
                            // bias.
                            double sec = ((date.getTime()-departureMillis)/1000);
                            double procent = sec / flightDurationSec;
                            if (procent < 0) procent = 0;
                            if (procent > 1) procent = 1;
                            planeConstraints.setHorizontalBias(R.id.plane, (float)procent);
                            planeConstraints.applyTo(diagram);
                        }
                        handler.postDelayed(this, 500);
                    }
                };
                // The first tick comes after one second and each later tick after 500 ms. diagram
                // is assigned below before the first tick runs, because both happen on the main
                // thread.
                handler.postDelayed(ticker, 1000);

                diagram = findViewById(R.id.diagram);
                try {
                    TextView text = findViewById(R.id.schedDateTo);
                    try {
                        text.setText(df_day.format(df.parse(getValueAt("Arrival.ScheduledTime.@attributes.Date"))));
                    } catch (Exception e) { text.setText(""); }
                    text = findViewById(R.id.schedTimeTo);
                    text.setText(getValueAt("Arrival.ScheduledTime.@attributes." + timeField));

                    text = findViewById(R.id.estimDateTo);
                    try {
                        text.setText(df_day.format(df.parse(getValueAt("Arrival.ActualTime.@attributes.Date"))));
                    } catch (Exception e) { text.setText(""); }
                    text = findViewById(R.id.estimTimeTo);
                    text.setText(getValueAt("Arrival.ActualTime.@attributes." + timeField));

                    // times are parsed as UTC and shifted by each airport's zone offset
                    SimpleDateFormat sdt = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH':'mm");
                    sdt.setTimeZone(TimeZone.getTimeZone("UTC"));
                    TimeZone from = TimeZone.getTimeZone(getValueAt("Departure.TimeZone.@attributes.TimeZone"));
                    Date dd = sdt.parse(getValueAt("Departure.ScheduledTime.@attributes.Date") + " " + getValueAt("Departure.ScheduledTime.@attributes.Time24"));
                    departureMillis = dd.getTime() - from.getOffset(dd.getTime());
                    // Any parse failure here, including for the actual times, goes to the catch
                    // below, which hides the diagram.
                    Date dd1 = sdt.parse(getValueAt("Departure.ActualTime.@attributes.Date") + " " + getValueAt("Departure.ActualTime.@attributes.Time24"));
                    long departureMillis1 = dd1.getTime() - from.getOffset(dd1.getTime());

                    TimeZone to = TimeZone.getTimeZone(getValueAt("Arrival.TimeZone.@attributes.TimeZone"));
                    Date aa = sdt.parse(getValueAt("Arrival.ScheduledTime.@attributes.Date") + " " + getValueAt("Arrival.ScheduledTime.@attributes.Time24"));
                    long arrivalMillis = aa.getTime() - to.getOffset(aa.getTime());
                    Date aa1 = sdt.parse(getValueAt("Arrival.ActualTime.@attributes.Date") + " " + getValueAt("Arrival.ActualTime.@attributes.Time24"));
                    long arrivalMillis1 = aa1.getTime() - to.getOffset(aa1.getTime());

                    // Millisecond differences are cut to whole seconds by long division before
                    // being stored as double.
                    flightDurationSec = (arrivalMillis-departureMillis)/1000;
                    double flightDurationSec1 = (arrivalMillis1-departureMillis1)/1000;
                    // The actual departure and duration replace the scheduled ones only when both
                    // are positive.
                    if (departureMillis1 > 0 && flightDurationSec1 > 0 && !Double.isNaN(flightDurationSec1)) {
                        departureMillis = departureMillis1;
                        flightDurationSec = flightDurationSec1;
                    }
                    Date currentdtm = new Date();
                    double sec = (currentdtm.getTime()-departureMillis)/1000;
                    // For example, a departure 3600 s ago and a duration of 7200 s give 0.5, so
                    // the plane sits halfway along the route.
                    double procent = sec/flightDurationSec;
                    if (procent < 0) procent = 0;
                    if (procent > 1) procent = 1;
                    // Any progress above 0 means the departure time has passed, so the departure
                    // label switches to "actual".
                    if (procent > 0) estimFrom.setText(R.string.actual_time);

                    // For example, 7500 s gives 2 hours and 5 minutes, shown as "02:05". A
                    // duration of under a minute, or a negative one, hides the diagram.
                    long ihours = (long)(flightDurationSec/3600);
                    long imin = (long)((flightDurationSec-ihours*3600)/60);
                    if (ihours <= 0 && imin <= 0) showDiagram = false;
                    TextView durationText = findViewById(R.id.time);
                    durationText.setText(String.format("%02d:%02d", ihours, imin));

                    // The clone is kept in a field so that the ticker can change the bias and
                    // apply it again.
                    planeConstraints = new ConstraintSet();
                    planeConstraints.clone(diagram);
                    planeConstraints.setHorizontalBias(R.id.plane, (float) procent);
                    planeConstraints.applyTo(diagram);
                } catch (Exception e) {
                    diagram.setVisibility(View.GONE);
                }
                if (!showDiagram) diagram.setVisibility(View.GONE);

                // Set only once a banner entry has url_android. It blocks both the promo and the
                // ad view below.
                boolean bannerOk = false;
                if (!MyApplication.prefs.getBoolean("removeadspurchased", false)) {
                    ImageView img1 = findViewById(R.id.bannerImg1);
                    ImageView img2 = findViewById(R.id.bannerImg2);
                    ImageView img3 = findViewById(R.id.bannerImg3);
                    ImageView img4 = findViewById(R.id.bannerImg4);
                    View banner = findViewById(R.id.banner);
                    LinearLayout texts = findViewById(R.id.texts);
                    TextView title = findViewById(R.id.bannerTitle);
                    TextView bannerText = findViewById(R.id.bannerText);
                    final Button btn = findViewById(R.id.bannerButton);

                    try {
                        JSONObject banners = MyApplication.config.getJSONObject("banners");
                        // Banners are keyed by the arrival code for arrivals and by the departure
                        // code otherwise.
                        if (banners.has(arrivals ? toCode : fromCode)) {
                            JSONObject data = banners.getJSONObject(arrivals ? toCode : fromCode);
                            // The getString is done before bannerOk is set, so an entry without
                            // url_android throws and the banner stays hidden.
                            data.getString("url_android");
                            bannerOk = true;

                            title.setText(app.getLocalized(data, "title"));
                            bannerText.setText(app.getLocalized(data, "text"));
                            btn.setText(app.getLocalized(data, "txt2"));
                            String url = data.getString("img_ipad");
                            Picasso.get().load("https://backend.example/uploads/i/i/" + url).into(img1);
                            url = data.getString("img1");
                            Picasso.get().load("https://backend.example/uploads/i/i/" + url).into(img2);
                            url = data.getString("img2");
                            Picasso.get().load("https://backend.example/uploads/i/i/" + url).into(img3);
                            url = data.getString("img3");
                            Picasso.get().load("https://backend.example/uploads/i/i/" + url).into(img4);
                            // The app id is the text after the first "=" in url_android.
                            final String appId = data.getString("url_android").split("=")[1];
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Tries the store app's market scheme first, and opens the
                                        // web store page when no app can handle it.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
                                    }
                                }
                            });

                            banner.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                }

                LinearLayout glayout = findViewById(R.id.greklam);
                FrameLayout layout = findViewById(R.id.reklam);
                TextView reklam_txt1 = findViewById(R.id.reklam_city);
                TextView reklam_txt2 = findViewById(R.id.reklam_slogan);
                TextView reklam = findViewById(R.id.reklam_link);
                boolean gallery = false;
                if (!MyApplication.prefs.getBoolean("removeadspurchased", false)) {
                    // The last promo entry with a non-empty android package whose airports string
                    // contains toCode wins, because the loop does not break. If none matches, the
                    // same search runs with fromCode. contains does a substring match.
                    if (!bannerOk && MyApplication.promoApps != null && MyApplication.promoTexts != null) {
                        JSONObject boost = null;
                        for (int i=0; i < MyApplication.promoApps.length(); i++) {
                            JSONObject item = MyApplication.promoApps.getJSONObject(i);
                            if (!item.has("android") || item.getString("android").length() <= 0) continue;
                            if (!item.getString("airports").contains(toCode)) continue;
                            boost = item;
                        }
                        if (boost == null)
                            for (int i=0; i < MyApplication.promoApps.length(); i++) {
                                JSONObject item = MyApplication.promoApps.getJSONObject(i);
                                if (!item.has("android") || item.getString("android").length() <= 0) continue;
                                if (!item.getString("airports").contains(fromCode)) continue;
                                boost = item;
                            }

                        // The shared promo texts are set even when no entry matched. The block
                        // stays hidden in that case, since only a match makes it visible.
                        reklam_txt2.setText(app.getLocalized(MyApplication.promoTexts, "atext2"));
                        reklam.setText(app.getLocalized(MyApplication.promoTexts, "atext3"));

                        if (boost != null) {
                            reklam_txt1.setText(app.getLocalized(boost, "atext1"));
                            layout.setVisibility(View.VISIBLE);
                            reklamPackage = boost.getString("android");
                            gallery = true;
                        }
                    }
                    // The ad view loads only when there is no banner or promo and consent allows
                    // ad requests. Otherwise its container is hidden.
                    if (!bannerOk && !gallery && MyApplication.consentManager.canRequestAds()) {
                        layout.setVisibility(View.GONE);
                        AdRequest adRequest = new AdRequest.Builder().build();
                        AdView adView = findViewById(R.id.adView);
                        adView.loadAd(adRequest);
                    } else glayout.setVisibility(View.GONE);
                } else {
                    glayout.setVisibility(View.GONE);
                    layout.setVisibility(View.GONE);
                }
            } catch (JSONException e) { e.printStackTrace(); } catch (Exception e) { e.printStackTrace(); }
        } catch (JSONException e) { e.printStackTrace(); } catch (Exception e) { e.printStackTrace(); }

        // Runs even when parsing above failed; the aircraft response also calls it with the same
        // argument.
        onContentLoaded(2);
    }
    /**
     * reklamPackage is set only when a promo entry matched, and this click area is made visible
     * only in that case.
     */
    public void onReklamClick(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + reklamPackage)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + reklamPackage)));
        }
    }
    @Override
    public void onStop() {
        // This clears the runnable that reposts itself. Without this, it keeps rescheduling after
        // the activity leaves the screen. It is posted from onCreate, and again from onRestart.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        super.onStop();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (handler != null) handler.postDelayed(ticker, 500);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (aircraftData != null) {
            try {
                String model = aircraftData.getJSONObject("i").getString("model");
                if (model.length() > 0)
                    getMenuInflater().inflate(R.menu.flight_menu, menu);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home sets RESULT_OK and finishes. It does not return here, so
        // super.onOptionsItemSelected below still runs for it.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
        if (item.getItemId() == R.id.action_aircraft) {
            onAircraftClick(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }
}
