/*
 * Tests WidgetRenderer's rules directly, without starting the app: how the palette parses colours,
 * how session rows are cut, how text is cleaned, and how the usage bar width follows the widget's
 * options.
 */
package com.midavel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under both widgets' drawing. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRendererTest {

    @Test
    public void paletteTakesHexColoursOpaqueAndFallsBackByVariant() throws JSONException {
        // Traced: "#102030" gains full alpha. The 8-digit "#10203040" keeps its first six digits
        // with alpha forced opaque. "red" and the 5-digit "#12345" are not taken and fall back to
        // the light variant's colours.
        WidgetRenderer.Palette palette = new WidgetRenderer.Palette(new JSONObject("{\"variant\":\"light\","
            + "\"background\":\"#102030\",\"foreground\":\"#10203040\",\"muted\":\"red\",\"primary\":\"#12345\"}"));
        assertEquals(0xFF102030, palette.background);
        assertEquals(0xFF102030, palette.foreground);
        assertEquals(0xFF696960, palette.muted);
        assertEquals(0xFFB35017, palette.primary);
        // The null palette's muted colour differs from the light fallback, so fallbacks depend on
        // the variant.
        assertEquals(0xFF89867C, new WidgetRenderer.Palette(null).muted);
    }

    @Test
    public void sessionRowsSkipRowsWithoutAnIdAndKeepTen() throws JSONException {
        // The bare string and the entry with an empty id are skipped, leaving s0 to s11, of which
        // only the first ten are kept.
        JSONArray list = new JSONArray().put("text").put(new JSONObject().put("id", ""));
        for (int row = 0; row < 12; row++) list.put(new JSONObject().put("id", "s" + row));
        List<JSONObject> rows = WidgetRenderer.sessionRows(new JSONObject().put("recentSessions", list));
        assertEquals(10, rows.size());
        assertEquals("s0", rows.get(0).getString("id"));
        assertEquals("s9", rows.get(9).getString("id"));
    }

    @Test
    public void cleanFlattensLinesAndEndsACutWithAnEllipsis() {
        // " a\nbcdefg " is trimmed and its newline becomes a space, giving "a bcdefg" (8
        // characters). Cut to 5, that is four characters and the ellipsis.
        assertEquals("a bc\u2026", WidgetRenderer.clean(" a\nbcdefg ", 5));
        // A string exactly at the limit is kept whole, with no ellipsis.
        assertEquals("abcde", WidgetRenderer.clean("abcde", 5));
    }

    @Test
    public void barWidthFollowsTheWidgetsWidthWithAFallbackAndAFloor() {
        Context context = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int id = shadowOf(manager).createWidget(UsageWidgetProvider.class, R.layout.widget_usage);
        float density = context.getResources().getDisplayMetrics().density;
        // With no width option, 250 dp is used; 58 dp is taken off and the rest is scaled by
        // density.
        assertEquals(Math.round((250 - 58) * density), WidgetRenderer.usageBarWidthPx(context, id));
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
        manager.updateAppWidgetOptions(id, options);
        assertEquals(Math.round((300 - 58) * density), WidgetRenderer.usageBarWidthPx(context, id));
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 60);
        manager.updateAppWidgetOptions(id, options);
        // (60 - 58) dp falls below the floor, so the width is 40.
        assertEquals(40, WidgetRenderer.usageBarWidthPx(context, id));
    }
}
