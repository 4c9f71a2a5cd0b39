/*
 * Home-screen widget provider for the sessions widget: each update calls WidgetRenderer.refresh
 * and then WidgetBridgePlugin.notifyWidgetsChanged, and removing the last widget also notifies the
 * bridge. An options change re-renders only the affected widget.
 */
package com.midavel.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

public class SessionsWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        WidgetRenderer.refresh(context);
        WidgetBridgePlugin.notifyWidgetsChanged();
    }

    @Override
    public void onAppWidgetOptionsChanged(
        Context context,
        AppWidgetManager mgr,
        int id,
        Bundle newOptions
    ) {
        super.onAppWidgetOptionsChanged(context, mgr, id, newOptions);
        // Re-renders just this widget, passing false where the usage provider passes true.
        mgr.updateAppWidget(id, WidgetRenderer.render(context, false, id));
    }

    @Override
    public void onDisabled(Context context) {
        WidgetBridgePlugin.notifyWidgetsChanged();
    }
}
