// Stand-in for Flurry analytics' FlurryAgent (not served here): records the key and the events it is told, for the app's own code to run.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    /** One logged event: its name and a copy of its parameters. */
    public static final class Event {
        public final String name;
        public final Map<String, String> params;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = params == null ? null : new HashMap<>(params);
        }
    }

    private static String apiKey;
    private static final List<Event> events = new ArrayList<>();

    public static synchronized void init(Context context, String key) {
        apiKey = key;
    }

    public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
        events.add(new Event(eventId, parameters));
    }

    /** The key given to the last init, or null. */
    public static synchronized String getApiKey() {
        return apiKey;
    }

    /** The events logged so far, oldest first. */
    public static synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    /** Forgets the key and the events. */
    public static synchronized void reset() {
        apiKey = null;
        events.clear();
    }
}
