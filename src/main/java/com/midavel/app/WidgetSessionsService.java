/*
 * Supplies the rows of the sessions widget's list. Each factory reloads the stored sessions
 * snapshot on creation and on every data-change notice. Each reload replaces the palette, labels
 * and rows together, so the count, views and ids always read one list. Row ids come from session
 * ids rather than positions.
 */
package com.midavel.app;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Supplies the per-session rows of the sessions widget. */
public class WidgetSessionsService extends RemoteViewsService {

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    // Each call builds a new factory; the widget id on the intent is not read here.
    return new SessionFactory(getApplicationContext());
  }

  private static final class SessionFactory implements RemoteViewsFactory {

    private final Context context;
    private List<JSONObject> sessions = new ArrayList<>();
    private WidgetRenderer.Palette palette = new WidgetRenderer.Palette(null);
    private WidgetRenderer.Labels labels = new WidgetRenderer.Labels(null);

    SessionFactory(Context context) {
      this.context = context;
    }

    @Override
    public void onCreate() {
      onDataSetChanged();
    }

    @Override
    public void onDataSetChanged() {
      JSONObject snapshot = WidgetRenderer.snapshot(context, "sessions");
      // Palette, labels and rows all come from the same snapshot read.
      palette = new WidgetRenderer.Palette(snapshot.optJSONObject("palette"));
      labels = new WidgetRenderer.Labels(snapshot.optJSONObject("labels"));
      sessions = WidgetRenderer.sessionRows(snapshot);
    }

    @Override
    public void onDestroy() {
      // Only the rows are dropped; the palette and labels are kept.
      sessions = new ArrayList<>();
    }

    @Override
    public int getCount() {
      return sessions.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
      // Guards positions outside the list from the last reload.
      if (position < 0 || position >= sessions.size()) return null;
      return WidgetRenderer.renderSessionRow(context, sessions.get(position), palette, labels);
    }

    @Override
    public RemoteViews getLoadingView() {
      return null;
    }

    @Override
    public int getViewTypeCount() {
      return 1;
    }

    @Override
    public long getItemId(int position) {
      // An out-of-range position is its own id. Otherwise the id is the session id's hash, for
      // example "abc" gives 96354.
      if (position < 0 || position >= sessions.size()) return position;
      return sessions.get(position).optString("id").hashCode();
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }
  }
}
