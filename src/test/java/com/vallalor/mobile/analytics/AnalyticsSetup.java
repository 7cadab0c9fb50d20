/*
 * Call manager() before any read helper. It records the database path that pinpointEvents opens,
 * and on first use it registers the callback and the delivery that fill seenErrors and delivered.
 * Both collections are cleared on every manager() call, so each test sees only the errors and
 * reports it caused. Pinpoint events persist in the database and are filtered by type when read.
 * Reports are read back in delivery order, and each read blocks until one arrives.
 */
package com.vallalor.mobile.analytics;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;
import com.bugsnag.android.Delivery;
import com.bugsnag.android.Error;
import com.bugsnag.android.JsonStream;
import com.bugsnag.android.Report;
import com.bugsnag.android.SessionTrackingPayload;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sets AnalyticsManager up once per Robolectric sandbox as MainApplication does (Amplify and
 * Bugsnag configure once per process), and reads what the libraries keep: the Pinpoint event store,
 * the errors a before-notify callback sees after the app's filter, and the reports Bugsnag hands
 * to delivery (kept here in memory instead of sent).
 */
public final class AnalyticsSetup {
    static final String DEVICE_ID = "device-1";
    static final List<Error> seenErrors = new ArrayList<>();
    /**
     * This is a blocking queue so that nextReport can wait for a report to be handed over.
     */
    static final LinkedBlockingQueue<Report> delivered = new LinkedBlockingQueue<>();
    /**
     * null means initialization has not run in this sandbox. It is set once and never cleared, so
     * it doubles as the initialized flag.
     */
    private static String pinpointDb;
    /** The application initialize ran with; the manager keeps its preferences. */
    static Application app;

    /**
     * Synchronized so that two callers cannot both run the initialization.
     */
    public static synchronized AnalyticsManager manager() {
        if (pinpointDb == null) {
            app = RuntimeEnvironment.getApplication();
            AnalyticsManager.getInstance().initialize(app, AnalyticsManager.TrackingMode.Anonymous,
                    "21.719.5293-appstorerelease", DEVICE_ID);
            // Pinpoint keeps its events in this database file under the app's database directory.
            pinpointDb = app.getDatabasePath("awspinpoint.db").getPath();
            Bugsnag.beforeNotify(error -> seenErrors.add(error));
            Bugsnag.getClient().getConfig().setDelivery(new Delivery() {
                @Override public void deliver(SessionTrackingPayload payload, Configuration config) {}
                // Session payloads are discarded; only error reports are kept.
                @Override public void deliver(Report report, Configuration config) { delivered.add(report); }
            });
        }
        seenErrors.clear();
        delivered.clear();
        return AnalyticsManager.getInstance();
    }

    /** The events of this type in Pinpoint's local store, oldest first. */
    public static List<JSONObject> pinpointEvents(String type) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // Opened read-only on each call and closed afterwards, so every read sees the rows written
        // so far.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(pinpointDb, null, SQLiteDatabase.OPEN_READONLY);
        // Ordering by event_id returns events oldest first. The type filter then runs on each
        // parsed JSON event.
        try (Cursor c = db.rawQuery("select event_json from pinpointevent order by event_id", null)) {
            while (c.moveToNext()) {
                JSONObject event = new JSONObject(c.getString(0));
                if (event.getString("event_type").equals(type)) events.add(event);
            }
        } finally {
            db.close();
        }
        return events;
    }

    static JSONObject lastPinpointEvent(String type) throws Exception {
        List<JSONObject> events = pinpointEvents(type);
        // Throws when no event of this type exists; otherwise returns only the newest event's
        // attributes object.
        return events.get(events.size() - 1).getJSONObject("attributes");
    }

    /** The next report Bugsnag delivered, as the JSON it would send. */
    public static JSONObject nextReport() throws Exception {
        // Waits up to ten seconds and fails with an AssertionError when nothing arrives.
        Report report = delivered.poll(10, TimeUnit.SECONDS);
        if (report == null) throw new AssertionError("no report delivered");
        StringWriter json = new StringWriter();
        JsonStream stream = new JsonStream(json);
        report.toStream(stream);
        stream.close();
        // The serialized payload holds an events array, and the report is its first entry.
        return new JSONObject(json.toString()).getJSONArray("events").getJSONObject(0);
    }
}
