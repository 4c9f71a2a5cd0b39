/*
 * Home-screen widget provider for the usage widget, following the same update and disable path as
 * the sessions provider but passing true to WidgetRenderer.render. After an options change it also
 * marks the widget's usage list data as changed so the list reloads for the new size.
 */
package com.midavel.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

public class UsageWidgetProvider extends AppWidgetProvider {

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
        mgr.updateAppWidget(id, WidgetRenderer.render(context, true, id));
        // Rebuilding the views alone does not refetch the collection behind widget_usage_list, so
        // its data is invalidated here.
        mgr.notifyAppWidgetViewDataChanged(new int[] { id }, R.id.widget_usage_list);
    }

    @Override
    public void onDisabled(Context context) {
        WidgetBridgePlugin.notifyWidgetsChanged();
    }
}
