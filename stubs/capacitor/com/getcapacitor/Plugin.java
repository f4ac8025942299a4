// Stand-in for Capacitor's Plugin (the host's runtime, not served to Maven): the host hands it the app's Context
// and hears its events.
package com.getcapacitor;

import android.content.Context;

public class Plugin {

    /** Where the host hears the plug-in's events. */
    public interface EventSink {
        void onEvent(String eventName, JSObject data);
    }

    private Context context;
    private EventSink events;

    /** Called by the host when it loads the plug-in. */
    public void load(Context context, EventSink events) {
        // Capacitor's Plugin.load() takes no arguments; here the host supplies Context and sink.
        this.context = context;
        this.events = events;
    }

    public Context getContext() {
        return context;
    }

    protected void notifyListeners(String eventName, JSObject data) {
        if (events != null) events.onEvent(eventName, data);
    }
}
