/*
 * Connects the app's home-screen widgets to the web layer through a Capacitor plugin. Web calls
 * store JSON snapshots in the shared widget preferences and then redraw the widgets through
 * WidgetRenderer.refresh. A refresh sequence tracks widget requests: the receiver raises
 * "refresh_requested", and this plugin records "refresh_acknowledged" or "refresh_failed". The
 * static notify methods let other native code reach the JavaScript listeners through whichever
 * instance loaded most recently.
 */
package com.midavel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.ref.WeakReference;

@CapacitorPlugin(name = "WidgetBridge")
public class WidgetBridgePlugin extends Plugin {
    /**
     * A weak reference keeps static callers from holding a destroyed plugin alive. The field is
     * volatile so that a broadcast thread sees the instance set by load.
     */
    private static volatile WeakReference<WidgetBridgePlugin> instance = new WeakReference<>(null);

    @Override
    public void load() { instance = new WeakReference<>(this); }

    @Override
    protected void handleOnDestroy() {
        // The reference is cleared only when it still points at this instance, so a newer plugin
        // that has already loaded keeps its registration.
        if (instance.get() == this) instance = new WeakReference<>(null);
        super.handleOnDestroy();
    }

    static boolean notifyRefreshRequested(int requested) {
        WidgetBridgePlugin plugin = instance.get();
        // Returning false when no JavaScript listener exists lets the receiver record that no
        // client was reachable for this request.
        if (plugin == null || !plugin.hasListeners("refreshRequested")) return false;
        // Listeners are called on the main thread. The true flag asks Capacitor to retain the
        // event until a listener consumes it.
        new Handler(Looper.getMainLooper()).post(() -> {
            JSObject data = new JSObject();
            data.put("requested", requested);
            plugin.notifyListeners("refreshRequested", data, true);
        });
        return true;
    }

    static void notifyWidgetsChanged() {
        WidgetBridgePlugin plugin = instance.get();
        if (plugin == null) return;
        new Handler(Looper.getMainLooper()).post(() -> plugin.notifyListeners("widgetsChanged", new JSObject()));
    }

    @PluginMethod
    public void installed(PluginCall call) {
        JSObject result = new JSObject();
        result.put("usage", WidgetRenderer.hasWidgets(getContext(), UsageWidgetProvider.class));
        result.put("sessions", WidgetRenderer.hasWidgets(getContext(), SessionsWidgetProvider.class));
        call.resolve(result);
    }

    @PluginMethod
    public void pendingRefresh(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(WidgetRenderer.PREFS, Context.MODE_PRIVATE);
        JSObject result = new JSObject();
        result.put("requested", prefs.getInt("refresh_requested", 0));
        result.put("acknowledged", prefs.getInt("refresh_acknowledged", 0));
        call.resolve(result);
    }

    @PluginMethod
    public void acknowledgeRefresh(PluginCall call) {
        Integer requested = call.getInt("requested");
        if (requested == null) { call.reject("Missing refresh sequence"); return; }
        SharedPreferences prefs = getContext().getSharedPreferences(WidgetRenderer.PREFS, Context.MODE_PRIVATE);
        int pending = prefs.getInt("refresh_requested", 0);
        int acknowledged = prefs.getInt("refresh_acknowledged", 0);
        // Only a sequence newer than the last acknowledgement and no later than the latest request
        // is accepted. For example, with pending 5 and acknowledged 3, a request of 4 or 5 is
        // stored, while 3 or 6 is ignored without error.
        if (requested > acknowledged && requested <= pending) {
            prefs.edit().putInt("refresh_acknowledged", requested).apply();
            WidgetRenderer.refresh(getContext());
        }
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void reportRefreshFailure(PluginCall call) {
        Integer requested = call.getInt("requested");
        if (requested == null) { call.reject("Missing refresh sequence"); return; }
        SharedPreferences prefs = getContext().getSharedPreferences(WidgetRenderer.PREFS, Context.MODE_PRIVATE);
        int pending = prefs.getInt("refresh_requested", 0);
        if (requested <= pending) {
            // The current pending value is stored, not the reported one. For example, a failure
            // reported for 2 while pending is 4 stores 4.
            prefs.edit().putInt("refresh_failed", pending).apply();
            WidgetRenderer.refresh(getContext());
        }
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void update(PluginCall call) {
        try {
            String usage = call.getString("usage");
            String sessions = call.getString("sessions");
            // At least one snapshot is required, and each is capped at 64 KiB
            if ((usage == null && sessions == null)
                    || (usage != null && usage.length() > 64 * 1024) || (sessions != null && sessions.length() > 64 * 1024)) {
                call.reject("Invalid widget snapshots");
                return;
            }
            // A single editor writes both snapshots together. A snapshot left out of the call
            // keeps its previously stored value.
            SharedPreferences.Editor editor = getContext().getSharedPreferences(WidgetRenderer.PREFS, Context.MODE_PRIVATE).edit();
            if (usage != null) editor.putString("usage", usage);
            if (sessions != null) editor.putString("sessions", sessions);
            editor.apply();
            WidgetRenderer.refresh(getContext());
            call.resolve(new JSObject());
        } catch (Exception error) {
            call.reject("Widget update failed", error);
        }
    }
}
