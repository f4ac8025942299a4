// The host's part, as Capacitor's bridge does it: loads a plug-in with the app's Context, runs the web layer's calls
// Cast.METHOD(options) on its @PluginMethods, and hears each call end and each event. The example and the tests
// both call the plug-in through it.
package com.fenvetra.iptv.example;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class PluginHost {

    /** Each event as a line: its name, then its data. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    private final Plugin plugin;

    public PluginHost(Plugin plugin, Context context, Consumer<String> onEvent) {
        this.plugin = plugin;
        // Each event is added to events before onEvent sees it; the copy-on-write list lets tests
        // read it while plug-in threads append.
        plugin.load(context, (name, data) -> {
            String line = name + " " + data;
            events.add(line);
            onEvent.accept(line);
        });
    }

    /** Ends with the call: its data ({} for none), or a failure with the rejection's message. */
    public CompletableFuture<JSObject> call(String method, JSObject options) {
        CompletableFuture<JSObject> end = new CompletableFuture<>();
        PluginCall call = new PluginCall(options, (data, error) -> {
            // Data resolved as null becomes an empty JSObject, and a rejection becomes a plain
            // Exception carrying only its message.
            if (error != null) end.completeExceptionally(new Exception(error));
            else end.complete(data != null ? data : new JSObject());
        });
        try {
            // Only a public method taking exactly one PluginCall is found; one without
            // @PluginMethod counts as unknown, like any other name.
            Method m = plugin.getClass().getMethod(method, PluginCall.class);
            if (!m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(method);
            // Nothing completes end here: the plug-in does it through the PluginCall, maybe later
            // on another thread, and a call it never ends leaves end pending.
            m.invoke(plugin, call);
        } catch (NoSuchMethodException e) {
            end.completeExceptionally(new NoSuchMethodException("unknown method: " + method));
        } catch (IllegalAccessException | InvocationTargetException e) {
            // An exception thrown inside the method is unwrapped, so end fails with the plug-in's
            // own exception.
            end.completeExceptionally(e.getCause() != null ? e.getCause() : e);
        }
        return end;
    }
}
