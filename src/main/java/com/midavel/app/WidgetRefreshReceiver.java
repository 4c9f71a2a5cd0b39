/*
 * Handles the widget refresh broadcast. It raises the stored request counter and then tries to
 * notify the web layer through the plugin. It records whether a listener received the event and
 * then redraws the widgets.
 */
package com.midavel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class WidgetRefreshReceiver extends BroadcastReceiver {
    static final String ACTION = "com.midavel.app.action.REFRESH_WIDGETS";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) return;
        SharedPreferences prefs = context.getSharedPreferences(WidgetRenderer.PREFS, Context.MODE_PRIVATE);
        // The counter starts at 1 when no request has been stored yet.
        int requested = prefs.getInt("refresh_requested", 0) + 1;
        // The write uses commit, which is synchronous, so the new counter is stored before the web
        // layer is notified and reads it back.
        prefs.edit().putInt("refresh_requested", requested)
                .putLong("refresh_requested_at", System.currentTimeMillis())
                .putBoolean("refresh_client_available", false)
                .commit();
        boolean delivered = WidgetBridgePlugin.notifyRefreshRequested(requested);
        prefs.edit().putBoolean("refresh_client_available", delivered).apply();
        WidgetRenderer.refresh(context);
    }
}
