/*
 * Turns a board's JSON array of flights into RecyclerView rows. setFlights and filter rebuild the
 * shown list from the flights and the last filter text, then refresh the view. onBindViewHolder
 * reads time, flight, airport and status from each shown object, and a tap starts Flight with that
 * object as text plus whether the board shows arrivals.
 */
package com.dordafen.airportinfo;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordafen.airportthai.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The rows of a board: the flights that match the search text; a tap opens the flight. */
public class FlightAdapter extends RecyclerView.Adapter<FlightAdapter.Row> {
    /**
     * The index of a status code's first character here picks STATUS_TEXTS at the same index; for
     * example, "C" is index 2 (canceled) and "L" is index 5 (landed). Both arrays must keep the
     * same length and order.
     */
    private static final String STATUS_CODES = "SUCNRLaAdDbc";
    private static final int[] STATUS_TEXTS = {R.string.scheduled, R.string.unknown, R.string.canceled,
            R.string.not_operational, R.string.redirected, R.string.landed, R.string.landed, R.string.en_route,
            R.string.departed, R.string.diverted, R.string.boarding, R.string.check_in};

    private final Context context;
    private JSONArray flights;
    private boolean arrivals;
    /**
     * Starts empty, so the constructor's first filter keeps every flight; setFlights reuses it, so
     * a new board keeps the current search.
     */
    private String filterText = "";
    private final List<JSONObject> shown = new ArrayList<>();

    static class Row extends RecyclerView.ViewHolder {
        final TextView time, flight, airport, status;

        Row(View view) {
            super(view);
            time = view.findViewById(R.id.rowTime);
            flight = view.findViewById(R.id.rowFlight);
            airport = view.findViewById(R.id.rowAirport);
            status = view.findViewById(R.id.rowStatus);
        }
    }

    public FlightAdapter(Context context, JSONArray flights, boolean arrivals) {
        this.context = context;
        setFlights(flights, arrivals);
    }

    public void setFlights(JSONArray flights, boolean arrivals) {
        this.flights = flights;
        this.arrivals = arrivals;
        filter(filterText);
    }

    /** Keeps the flights whose number, airline or airports contain text (lower case). */
    public void filter(String text) {
        filterText = text;
        shown.clear();
        // A null array leaves the list empty, and entries that are not objects are skipped.
        for (int i = 0; flights != null && i < flights.length(); i++) {
            JSONObject flight = flights.optJSONObject(i);
            if (flight == null) continue;
            // The airline code is joined to the number both with and without a space, so both
            // "pg271" and "pg 271" match flight PG 271.
            String words = flight.optString("AirlineCode") + flight.optString("FlightNumber") + " " + flight.optString("AirlineCode") + " "
                    + flight.optString("FlightNumber") + " " + flight.optString("Airline") + " " + flight.optString("Departure_Airport") + " "
                    + flight.optString("Departure_Airport_name") + " " + flight.optString("Arrival_Airport") + " " + flight.optString("Arrival_Airport_name");
            // Only the flight's text is lowered, so the caller must pass lower-case text; an empty
            // text matches every flight.
            if (words.toLowerCase().contains(text)) shown.add(flight);
        }
        notifyDataSetChanged();
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_flight, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        final JSONObject flight = shown.get(position);
        // Arrival boards show the scheduled arrival time and departure boards the departure time;
        // a missing level at any step gives an empty time.
        JSONObject times = flight.optJSONObject(arrivals ? "Arrival" : "Departure");
        JSONObject scheduled = times == null ? null : times.optJSONObject("ScheduledTime");
        JSONObject attributes = scheduled == null ? null : scheduled.optJSONObject("@attributes");
        row.time.setText(attributes == null ? "" : attributes.optString(MyApplication.is24HourFormat() ? "Time24" : "Time"));
        row.flight.setText(flight.optString("AirlineCode") + " " + flight.optString("FlightNumber"));
        row.airport.setText(flight.optString(arrivals ? "Departure_Airport_name" : "Arrival_Airport_name"));
        // A missing StatusCode counts as "S"; a character not in STATUS_CODES gives -1 and falls
        // back to scheduled.
        int code = STATUS_CODES.indexOf(flight.optString("StatusCode", "S").charAt(0));
        String status = context.getString(code < 0 ? R.string.scheduled : STATUS_TEXTS[code]);
        // A DelayAmount above 5 replaces any status except canceled (2) and not operational (3);
        // for example, code "L" with 10 shows delayed, while code "C" with 10 stays canceled.
        if (code != 2 && code != 3 && flight.optInt("DelayAmount") > 5) status = context.getString(R.string.delayed);
        row.status.setText(status);
        row.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, Flight.class);
            // The flight travels as its JSON text and arrivals as "1" or "0", the form in which
            // Flight is started.
            intent.putExtra("flight", flight.toString());
            intent.putExtra("arrivals", arrivals ? "1" : "0");
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }
}
