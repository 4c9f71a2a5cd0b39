package com.midavel.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders the native Android home-screen widgets from the snapshots stored in shared
 * preferences.
 */
final class WidgetRenderer {

  /**
   * Shared preferences file that holds each widget snapshot under its kind ("usage" or "sessions")
   * and the refresh request counters read by syncLabel.
   */
  static final String PREFS = "oc_sdk_widgets";

  /** Most sessions a widget lists. */
  private static final int MAX_SESSIONS = 10;

  private WidgetRenderer() {}

  /** Read the last stored snapshot of the given kind, or an empty object. */
  static JSONObject snapshot(Context context, String kind) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // A missing key reads as "{}" and unparseable text becomes an empty object, so callers always
    // get a JSONObject and fall back to defaults.
    String raw = prefs.getString(kind, "{}");
    try {
      return new JSONObject(raw);
    } catch (Exception error) {
      return new JSONObject();
    }
  }

  /**
   * True when at least one widget of the given provider class is placed.
   */
  static boolean hasWidgets(Context context, Class<?> provider) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    return manager.getAppWidgetIds(new ComponentName(context, provider)).length > 0;
  }

  /**
   * Redraws every placed widget of both kinds. updateAppWidget replaces the frame, and
   * notifyAppWidgetViewDataChanged makes each list factory reread the snapshot. Without that
   * second call, list rows keep their old data.
   */
  static void refresh(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);

    int[] usageIds = manager.getAppWidgetIds(new ComponentName(context, UsageWidgetProvider.class));
    for (int id : usageIds) {
      manager.updateAppWidget(id, render(context, true, id));
    }
    if (usageIds.length > 0) {
      manager.notifyAppWidgetViewDataChanged(usageIds, R.id.widget_usage_list);
    }

    int[] sessionIds = manager.getAppWidgetIds(new ComponentName(context, SessionsWidgetProvider.class));
    for (int id : sessionIds) {
      manager.updateAppWidget(id, render(context, false, id));
    }
    // The sessions list is a collection, so it refreshes as a collection.
    if (sessionIds.length > 0) {
      manager.notifyAppWidgetViewDataChanged(sessionIds, R.id.widget_sessions_list);
    }
  }

  /**
   * Builds one widget's full frame. Request codes are derived from the widget id so each instance
   * and action keeps its own PendingIntent; with FLAG_UPDATE_CURRENT, a shared code would let one
   * widget overwrite another's. For widget 42: header 4200, refresh 42077, new session 42099, list
   * templates 42008 (sessions) and 42009 (usage).
   */
  static RemoteViews render(Context context, boolean usage, int appWidgetId) {
    String kind = usage ? "usage" : "sessions";
    JSONObject data = snapshot(context, kind);
    Palette palette = new Palette(data.optJSONObject("palette"));
    Labels labels = new Labels(data.optJSONObject("labels"));

    RemoteViews views = new RemoteViews(context.getPackageName(),
        usage ? R.layout.widget_usage : R.layout.widget_sessions);

    views.setInt(R.id.widget_bg, "setColorFilter", palette.background);
    views.setTextColor(R.id.widget_title, palette.foreground);
    views.setTextColor(R.id.widget_timestamp, palette.muted);
    views.setInt(R.id.widget_refresh_icon, "setColorFilter", palette.muted);
    views.setContentDescription(R.id.widget_refresh, labels.get("refresh", "Refresh"));

    views.setOnClickPendingIntent(R.id.widget_header, open(context,
        usage ? "midavel://settings/usage" : "midavel://sessions?filter=recent",
        appWidgetId * 100));

    Intent refreshIntent = new Intent(context, WidgetRefreshReceiver.class);
    refreshIntent.setAction(WidgetRefreshReceiver.ACTION);
    views.setOnClickPendingIntent(R.id.widget_refresh, PendingIntent.getBroadcast(context,
        appWidgetId * 1000 + 77, refreshIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

    if (usage) renderUsage(context, views, data, palette, labels, appWidgetId);
    else renderSessions(context, views, data, palette, labels, appWidgetId);
    views.setTextViewText(R.id.widget_timestamp, syncLabel(context, data, labels));

    return views;
  }

  /**
   * The card's sync line: when it was last updated, or the state of a pending refresh
   * request.
   */
  private static String syncLabel(Context context, JSONObject data, Labels labels) {
    // Refresh requests are counters. Requested above acknowledged means a request is still
    // pending, and failed equal to requested means the newest request failed. Example: requested
    // 3, acknowledged 2 and failed 3 shows the failure text; failed 2 shows refreshing or queued
    // instead.
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    int requested = prefs.getInt("refresh_requested", 0);
    int acknowledged = prefs.getInt("refresh_acknowledged", 0);
    if (requested > acknowledged) {
      int failed = prefs.getInt("refresh_failed", 0);
      if (failed == requested) return labels.get("failed", "Couldn't refresh. Check the connection");
      if (prefs.getBoolean("refresh_client_available", false)) {
        return labels.get("refreshing", "Refreshing\u2026");
      }
      return labels.get("queued", "Open MidaVel to refresh");
    }
    // Without a stored update time, the card asks the user to open the app. The label's "%s" takes
    // the time text.
    String updated = clean(data.optString("updated"), 40);
    return updated.isEmpty()
        ? context.getString(R.string.widget_open_to_sync)
        : labels.format("updated", "Updated %s", updated);
  }

  private static void renderSessions(Context context, RemoteViews views, JSONObject data,
      Palette palette, Labels labels, int appWidgetId) {
    views.setTextViewText(R.id.widget_title, labels.get("sessionsTitle", "MidaVel"));

    // The badge hides at zero or below, which covers a snapshot without the count.
    int attention = data.optInt("attentionCount", 0);
    views.setViewVisibility(R.id.widget_attention, attention > 0 ? View.VISIBLE : View.GONE);
    views.setTextViewText(R.id.widget_attention, String.valueOf(attention));
    views.setTextColor(R.id.widget_attention, palette.primary);

    // New-session action: a raised disc on the card title row.
    views.setInt(R.id.widget_new_session_bg, "setColorFilter", palette.raised(0.12f));
    views.setInt(R.id.widget_new_session_icon, "setColorFilter", palette.foreground);
    views.setContentDescription(R.id.widget_new_session, labels.get("newSession", "New session"));
    views.setOnClickPendingIntent(R.id.widget_new_session,
        open(context, "midavel://new", appWidgetId * 1000 + 99));

    Intent service = new Intent(context, WidgetSessionsService.class);
    service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    // Distinct data per widget, or the system reuses one factory across every instance.
    service.setData(Uri.parse("midavel://widget/sessions/" + appWidgetId));
    views.setRemoteAdapter(R.id.widget_sessions_list, service);
    views.setEmptyView(R.id.widget_sessions_list, R.id.widget_sessions_empty);
    views.setTextColor(R.id.widget_sessions_empty, palette.muted);
    // Only a snapshot that carries the list can say the list is empty.
    if (data.has("recentSessions")) {
      views.setTextViewText(R.id.widget_sessions_empty, labels.get("sessionsEmpty", "No sessions yet"));
    }

    Intent click = new Intent(Intent.ACTION_VIEW, null, context, MainActivity.class);
    click.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The template carries no data, and each row's fill-in intent supplies its session link.
    // FLAG_MUTABLE is what lets that fill-in data merge into it.
    views.setPendingIntentTemplate(R.id.widget_sessions_list, PendingIntent.getActivity(context,
        appWidgetId * 1000 + 8, click,
        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
  }

  /** The sessions this card shows, read once so the adapter and its ids agree. */
  static List<JSONObject> sessionRows(JSONObject data) {
    List<JSONObject> rows = new ArrayList<>();
    JSONArray list = data.optJSONArray("recentSessions");
    if (list == null) return rows;
    // Skips entries that are not objects or lack a non-empty id, and keeps at most MAX_SESSIONS,
    // so every row has an id to derive its item id from.
    for (int i = 0; i < list.length() && rows.size() < MAX_SESSIONS; i++) {
      JSONObject row = list.optJSONObject(i);
      if (row != null && !row.optString("id").isEmpty()) rows.add(row);
    }
    return rows;
  }

  /**
   * One session: a leading status indicator, then the session name over its project,
   * and an optional colored status label.
   */
  static RemoteViews renderSessionRow(Context context, JSONObject session, Palette palette, Labels labels) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_session_row);

    boolean unread = session.optBoolean("unread", false);
    // Unread is a filled dot, otherwise a hollow ring.
    views.setImageViewResource(R.id.widget_session_dot, unread ? R.drawable.widget_dot : R.drawable.widget_ring);
    // Read sessions mix 60% of muted into the background, so the ring sits quieter than the text.
    views.setInt(R.id.widget_session_dot, "setColorFilter", unread ? palette.primary
        : blend(palette.background, palette.muted, 0.6f));

    String title = clean(session.optString("title"), 120);
    if (title.isEmpty()) title = labels.get("untitled", "Untitled session");
    views.setTextViewText(R.id.widget_session_name, unread ? bold(title) : title);
    views.setTextColor(R.id.widget_session_name, palette.foreground);

    String project = clean(session.optString("project"), 60);
    views.setViewVisibility(R.id.widget_session_project, project.isEmpty() ? View.GONE : View.VISIBLE);
    views.setTextViewText(R.id.widget_session_project, project);
    views.setTextColor(R.id.widget_session_project, palette.muted);

    // Only these statuses get a label; any other status shows none.
    String status = session.optString("status");
    int statusColor = 0;
    String statusLabel = "";
    if ("running".equals(status)) {
      statusColor = palette.info;
      statusLabel = labels.get("running", "Running");
    } else if ("retrying".equals(status)) {
      statusColor = palette.warning;
      statusLabel = labels.get("retrying", "Retrying");
    } else if ("error".equals(status)) {
      statusColor = palette.error;
      statusLabel = labels.get("error", "Error");
    }
    views.setViewVisibility(R.id.widget_session_status, statusLabel.isEmpty() ? View.GONE : View.VISIBLE);
    views.setTextViewText(R.id.widget_session_status, statusLabel);
    // 0 means no status matched. Parsed and fallback colors are always opaque, so a real palette
    // color never equals 0.
    if (statusColor != 0) views.setTextColor(R.id.widget_session_status, statusColor);

    // The row's link is filled into the list's pending intent template.
    Intent fill = new Intent();
    // Encoding keeps a slash or question mark in the id from changing the link's path or query.
    fill.setData(Uri.parse("midavel://session/"
        + Uri.encode(session.optString("id"))));
    views.setOnClickFillInIntent(R.id.widget_session_root, fill);

    return views;
  }

  private static CharSequence bold(String text) {
    SpannableString span = new SpannableString(text);
    span.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), 0);
    return span;
  }

  /** The usage card: a scrolling list of providers and their plan rows. */
  private static void renderUsage(Context context, RemoteViews views, JSONObject data,
      Palette palette, Labels labels, int appWidgetId) {
    views.setTextViewText(R.id.widget_title, labels.get("usageTitle", "MidaVel"));
    views.setTextColor(R.id.widget_subtitle, palette.muted);

    // A snapshot with no `providers` leaves the subtitle and empty text unset.
    boolean answered = data.has("providers");
    // Mode "used" picks the "used" label. Any other mode, including none, reads "remaining".
    views.setTextViewText(R.id.widget_subtitle, !answered ? ""
        : "used".equals(data.optString("mode")) ? labels.get("used", "used")
        : labels.get("remaining", "remaining"));

    Intent service = new Intent(context, WidgetUsageService.class);
    service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    // Distinct data per widget, or the system reuses one factory across every instance.
    service.setData(Uri.parse("midavel://widget/usage/" + appWidgetId));
    views.setRemoteAdapter(R.id.widget_usage_list, service);
    views.setEmptyView(R.id.widget_usage_list, R.id.widget_usage_empty);
    views.setTextColor(R.id.widget_usage_empty, palette.muted);
    if (answered) {
      views.setTextViewText(R.id.widget_usage_empty, labels.get("usageEmpty", "No usage to show"));
    }

    // Each row supplies its own data URI through a fill-in intent on this template.
    Intent click = new Intent(Intent.ACTION_VIEW, null, context, MainActivity.class);
    click.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Mutable so each row's fill-in data can merge into this template.
    views.setPendingIntentTemplate(R.id.widget_usage_list, PendingIntent.getActivity(context,
        appWidgetId * 1000 + 9, click,
        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
  }

  /**
   * What the usage card lists, in display order. A provider with no windows is
   * omitted rather than shown empty.
   */
  static List<JSONObject> usageItems(JSONObject data) {
    // Items come out flat, with each provider directly followed by its plan rows. Example:
    // provider A with two windows and B with none give [A, A window 1, A window 2].
    List<JSONObject> items = new ArrayList<>();
    JSONArray providers = data.optJSONArray("providers");
    if (providers == null) return items;
    for (int p = 0; p < providers.length(); p++) {
      JSONObject provider = providers.optJSONObject(p);
      JSONArray windows = provider == null ? null : provider.optJSONArray("windows");
      if (windows == null || windows.length() == 0) continue;
      items.add(provider);
      for (int w = 0; w < windows.length(); w++) {
        JSONObject window = windows.optJSONObject(w);
        if (window == null) continue;
        // The copy leaves the stored snapshot's window untouched. A window that fails to copy is
        // dropped while its provider stays.
        try {
          // A copy per window that carries the parent's id, so the row knows where it
          // links to.
          items.add(new JSONObject(window.toString())
              .put("providerId", provider.optString("id")));
        } catch (Exception ignored) {}
      }
    }
    return items;
  }

  /** Whether an item is a plan row rather than a provider name. */
  static boolean isUsageWindow(JSONObject item) {
    // Only the window copies made in usageItems get providerId, so a provider object that itself
    // carried that key would be taken for a plan row.
    return item.has("providerId");
  }

  /** A provider header row: logo or initial in a badge, then the provider name. */
  static RemoteViews renderUsageProvider(Context context, JSONObject provider, Palette palette) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_usage_provider);

    String id = provider.optString("id");
    String name = clean(provider.optString("name"), 48);
    views.setTextViewText(R.id.usage_provider_name, name);
    views.setTextColor(R.id.usage_provider_name, palette.foreground);

    // An unrecognized provider gets its initial in the same badge instead of a logo.
    int badge = palette.light
        ? blend(palette.foreground, palette.background, 0.10f)
        : palette.raised(0.10f);
    // In the light variant the badge is 90% foreground, a dark disc behind a background-colored
    // initial. In the dark variant it is the background raised 10% toward the foreground.
    views.setInt(R.id.usage_provider_badge, "setColorFilter", badge);

    int logo = providerLogo(id);
    if (logo != 0) {
      views.setTextViewText(R.id.usage_provider_initial, "");
      views.setViewVisibility(R.id.usage_provider_logo, View.VISIBLE);
      views.setImageViewResource(R.id.usage_provider_logo, logo);
    } else {
      views.setViewVisibility(R.id.usage_provider_logo, View.GONE);
      // An empty name shows a bullet. Otherwise the first character is upper-cased with the root
      // locale, so the result doesn't vary with the device language.
      views.setTextViewText(R.id.usage_provider_initial,
          name.isEmpty() ? "•" : name.substring(0, 1).toUpperCase(Locale.ROOT));
      views.setTextColor(R.id.usage_provider_initial,
          palette.light ? palette.background : palette.foreground);
    }
    views.setOnClickFillInIntent(R.id.usage_provider_root, providerLink(id));
    return views;
  }

  static RemoteViews renderUsageWindow(Context context, JSONObject window, Palette palette, int barWidthPx) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_usage_window);

    String label = clean(window.optString("label"), 60);
    String value = clean(window.optString("value"), 28);
    String reset = clean(window.optString("reset"), 60);
    views.setTextViewText(R.id.usage_window_label, labelWithReset(label, reset, palette.muted));
    views.setTextColor(R.id.usage_window_label, palette.foreground);
    views.setTextViewText(R.id.usage_window_value, value);
    views.setTextColor(R.id.usage_window_value, palette.foreground);
    views.setContentDescription(R.id.usage_window_root,
        label + ", " + value + (reset.isEmpty() ? "" : ", " + reset));

    // A missing or non-numeric percent reads as NaN and hides the bar; infinite values are treated
    // the same way.
    double percent = window.optDouble("percent", Double.NaN);
    if (Double.isFinite(percent)) {
      String tone = window.optString("tone");
      // "critical" and "warn" pick the error and warning colors. Any other tone, including none,
      // fills with the success color.
      int fill = "critical".equals(tone) ? palette.error
          : "warn".equals(tone) ? palette.warning
          : palette.success;
      views.setViewVisibility(R.id.usage_window_bar, View.VISIBLE);
      views.setImageViewBitmap(R.id.usage_window_bar, bar(context, barWidthPx, percent, fill, palette));
    } else {
      // A window with a label and value but no percentage has no bar to draw.
      views.setViewVisibility(R.id.usage_window_bar, View.GONE);
    }

    // The plan row links to its parent provider's usage page.
    views.setOnClickFillInIntent(R.id.usage_window_root, providerLink(window.optString("providerId")));
    return views;
  }

  /** The reset context sits beside the label on one line, muted and smaller. */
  private static CharSequence labelWithReset(String label, String reset, int muted) {
    // Spans start after the two-space separator, so only the reset text is muted and shrunk to
    // 85%.
    if (reset.isEmpty()) return label;
    SpannableString span = new SpannableString(label + "  " + reset);
    span.setSpan(new ForegroundColorSpan(muted), label.length() + 2, span.length(), 0);
    span.setSpan(new RelativeSizeSpan(0.85f), label.length() + 2, span.length(), 0);
    return span;
  }

  /** A fill-in intent takes only its data; which activity it reaches is the template's. */
  private static Intent providerLink(String providerId) {
    Intent fill = new Intent();
    // An empty id links to the usage page without a provider filter.
    fill.setData(Uri.parse(providerId.isEmpty()
        ? "midavel://settings/usage"
        : "midavel://settings/usage?provider=" + Uri.encode(providerId)));
    return fill;
  }

  /**
   * The bar's width in pixels, measured from the widget's own size options, falling
   * back to 250dp when they are missing.
   */
  static int usageBarWidthPx(Context context, int appWidgetId) {
    Bundle options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId);
    // The min-width option is the portrait width and max-width the landscape width, so orientation
    // picks which one to read.
    boolean portrait = context.getResources().getConfiguration().orientation
        != android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    int widthDp = options == null ? 0
        : options.getInt(portrait ? AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH
            : AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0);
    if (widthDp <= 0) widthDp = 250;
    float density = context.getResources().getDisplayMetrics().density;
    // Subtract the card's horizontal padding around the bar.
    int insetDp = 58;
    // Example: 250dp at density 2.75 gives (250 − 58) × 2.75 = 528px. The result never drops below
    // 40px.
    return Math.max(40, Math.round((widthDp - insetDp) * density));
  }

  private static Bitmap bar(Context context, int width, double percent, int fill, Palette palette) {
    // At least 4px tall. Density 2 gives 10px, so the radius is 5px and the ends are fully round.
    int height = Math.max(4, Math.round(context.getResources().getDisplayMetrics().density * 5));
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    RectF rect = new RectF(0, 0, width, height);
    float radius = height / 2f;

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(palette.raised(0.14f));
    // The track is drawn first at full width in a slightly raised shade, and the fill paints over
    // it.
    canvas.drawRoundRect(rect, radius, radius, paint);

    // Percent is clamped to 0..100, so 150 fills the track and negatives draw no fill. Example:
    // width 500 at 1% gives 5px, which is widened to the 10px height.
    float fillWidth = (float) (Math.min(100, Math.max(0, percent)) / 100d * width);
    if (fillWidth > 0) {
      paint.setColor(fill);
      // Clamp to twice the radius so a sliver renders as a round dot, not a broken bar.
      canvas.drawRoundRect(new RectF(0, 0, Math.max(fillWidth, height), height), radius, radius, paint);
    }
    return bitmap;
  }

  /** The glyph for a recognized provider, or 0 to show the initial instead. */
  private static int providerLogo(String id) {
    // Checked in order, and the first match wins. The contains checks also catch ids with extra
    // text around the name, while the last three need an exact id.
    if (id.contains("antigravity")) return R.drawable.widget_logo_antigravity;
    if (id.contains("github-copilot")) return R.drawable.widget_logo_github_copilot;
    if (id.contains("codex")) return R.drawable.widget_logo_codex;
    if (id.contains("cursor")) return R.drawable.widget_logo_cursor;
    if (id.equals("google")) return R.drawable.widget_logo_google;
    if (id.equals("openai")) return R.drawable.widget_logo_openai;
    if (id.equals("claude")) return R.drawable.widget_logo_claude;
    return 0;
  }

  /** Mixes `amount` of `tint` into `base`, per RGB channel. */
  static int blend(int base, int tint, float amount) {
    // The output is always opaque because Color.rgb drops both alphas. Example: black with 0.25 of
    // white gives 64 per channel (255 × 0.25 = 63.75, rounded).
    float keep = 1f - amount;
    return Color.rgb(
        Math.round(Color.red(base) * keep + Color.red(tint) * amount),
        Math.round(Color.green(base) * keep + Color.green(tint) * amount),
        Math.round(Color.blue(base) * keep + Color.blue(tint) * amount));
  }

  /** Flattens line breaks and bounds the length, ending a cut string with an ellipsis. */
  static String clean(String value, int max) {
    // Example with max 5: "abcdefg" becomes "abcd…", so the result never exceeds max characters.
    // max must be at least 1, since the cut keeps max − 1 characters.
    String text = value.replace('\n', ' ').replace('\r', ' ').trim();
    return text.length() > max ? text.substring(0, max - 1) + "…" : text;
  }

  private static PendingIntent open(Context context, String link, int requestCode) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link), context, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // These links carry their full URI and take no fill-in, so they can be immutable.
    return PendingIntent.getActivity(context, requestCode, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * The widget colors from the snapshot. The variant picks the built-in fallbacks for
   * any color that is missing or malformed.
   */
  static final class Palette {
    final boolean light;
    final int background;
    final int foreground;
    final int muted;
    final int primary;
    final int info;
    final int success;
    final int warning;
    final int error;

    Palette(JSONObject json) {
      JSONObject colors = json == null ? new JSONObject() : json;
      // Any variant other than exactly "light", including none, selects the dark fallbacks.
      this.light = "light".equals(colors.optString("variant"));
      this.background = color(colors, "background", light ? 0xFFF3F2F0 : 0xFF1B1918);
      this.foreground = color(colors, "foreground", light ? 0xFF44443D : 0xFFDBD7CC);
      this.muted = color(colors, "muted", light ? 0xFF696960 : 0xFF89867C);
      this.primary = color(colors, "primary", light ? 0xFFB35017 : 0xFFDA7C47);
      this.info = color(colors, "info", light ? 0xFF2C6EBD : 0xFF479FE6);
      this.success = color(colors, "success", light ? 0xFF3F8A2C : 0xFF76AD4F);
      this.warning = color(colors, "warning", light ? 0xFFA86A0A : 0xFFC67F13);
      this.error = color(colors, "error", light ? 0xFFC0392B : 0xFFDA5B4A);
    }

    int raised(float amount) {
      return WidgetRenderer.blend(background, foreground, amount);
    }

    private static int color(JSONObject json, String key, int fallback) {
      String value = json.optString(key, "");
      // Accepts only #RRGGBB or #RRGGBBAA. A trailing alpha pair is dropped by the 7-character
      // cut, so every color comes out opaque.
      if (!value.matches("^#[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?$")) return fallback;
      try {
        return Color.parseColor(value.substring(0, 7));
      } catch (IllegalArgumentException error) {
        return fallback;
      }
    }
  }

  /**
   * Display strings from the snapshot. A missing label falls back to English rather
   * than rendering blank.
   */
  static final class Labels {
    private final JSONObject labels;

    Labels(JSONObject json) {
      this.labels = json == null ? new JSONObject() : json;
    }

    /**
     * An empty string counts as missing and gets the fallback.
     */
    String get(String key, String fallback) {
      String value = labels.optString(key, "");
      return value.isEmpty() ? fallback : value;
    }

    String format(String key, String fallback, String value) {
      // Plain replacement, not String.format: every "%s" takes the value, and other % signs stay
      // as written.
      return get(key, fallback).replace("%s", value);
    }
  }
}
