/*
 * Feeds the usage widget's scrolling list. The service gives each widget its own factory, which
 * reads the usage snapshot through WidgetRenderer, builds its palette and item list, and measures
 * the bar width for that widget. Each item is drawn either as a plan row with a bar or as a
 * provider row. The launcher calls onDataSetChanged to reload, then reads getCount and getViewAt,
 * so those two always see the state of the last load.
 */
package com.midavel.app;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Supplies the provider and plan rows of the usage widget. */
public class WidgetUsageService extends RemoteViewsService {

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    // The widget id sizes the bars to that widget's width.
    return new UsageFactory(getApplicationContext(), intent.getIntExtra(
        AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
  }

  /**
   * Keeps one widget's loaded rows between the launcher's calls; every field except the context
   * and id is replaced as a whole on each reload.
   */
  private static final class UsageFactory implements RemoteViewsFactory {

    private final Context context;
    private final int appWidgetId;
    private List<JSONObject> items = new ArrayList<>();
    /**
     * A null source gives the fallback colours, so rows drawn before any load still have a
     * palette.
     */
    private WidgetRenderer.Palette palette = new WidgetRenderer.Palette(null);
    private int barWidthPx;

    UsageFactory(Context context, int appWidgetId) {
      this.context = context;
      this.appWidgetId = appWidgetId;
    }

    @Override
    public void onCreate() {
      // Loads at once, so the first count is not the empty default list.
      onDataSetChanged();
    }

    @Override
    public void onDataSetChanged() {
      // Rereads the snapshot and the width, which a resize changes.
      JSONObject snapshot = WidgetRenderer.snapshot(context, "usage");
      palette = new WidgetRenderer.Palette(snapshot.optJSONObject("palette"));
      items = WidgetRenderer.usageItems(snapshot);
      barWidthPx = WidgetRenderer.usageBarWidthPx(context, appWidgetId);
    }

    @Override
    public void onDestroy() {
      // Drops the loaded rows so a later count reads zero.
      items = new ArrayList<>();
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
      // A position outside the loaded list gives null rather than an index error.
      if (position < 0 || position >= items.size()) return null;
      JSONObject item = items.get(position);
      return WidgetRenderer.isUsageWindow(item)
          ? WidgetRenderer.renderUsageWindow(context, item, palette, barWidthPx)
          : WidgetRenderer.renderUsageProvider(context, item, palette);
    }

    @Override
    public RemoteViews getLoadingView() {
      // Null lets the launcher use its default loading view.
      return null;
    }

    @Override
    public int getViewTypeCount() {
      // Provider rows and plan rows.
      return 2;
    }

    @Override
    public long getItemId(int position) {
      // Positions serve as ids and are not stable, because every reload rebuilds the list.
      return position;
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }
  }
}
