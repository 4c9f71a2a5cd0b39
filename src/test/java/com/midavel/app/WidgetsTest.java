/*
 * Renders both home-screen widgets in the running app. Each test places a widget, sends a snapshot
 * through WidgetBridge as the web layer would, and then reads the frame, the list rows built from
 * the matching service, and the links that taps start MainActivity with. It also checks the
 * refresh button with and without a listening web layer, and the widgetsChanged events sent on
 * placing and on disabling.
 */
package com.midavel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class WidgetsTest extends WebLayerTest {

    @Test
    public void sessionsWidgetDrawsItsFrameAndRowsFromTheSnapshot() {
        int id = place(SessionsWidgetProvider.class, R.layout.widget_sessions);
        // Before any snapshot, the line asks the user to open the app to sync.
        assertEquals("Open MidaVel to sync", text(widget(id), R.id.widget_timestamp));
        // The entry without an id is dropped, so three rows remain.
        update("sessions", "{\"attentionCount\":2,\"updated\":\"10:42\",\"recentSessions\":["
            + "{\"id\":\"s/1\",\"title\":\"Fix login\",\"project\":\"web\",\"unread\":true,\"status\":\"running\"},"
            + "{\"title\":\"no id\"},"
            + "{\"id\":\"s2\",\"title\":\" \",\"unread\":false,\"status\":\"error\"},"
            + "{\"id\":\"s3\",\"title\":\"Idle\",\"status\":\"done\"}]}");

        View frame = widget(id);
        assertEquals("MidaVel", text(frame, R.id.widget_title));
        assertEquals("2", text(frame, R.id.widget_attention));
        assertEquals(View.VISIBLE, frame.findViewById(R.id.widget_attention).getVisibility());
        assertEquals("Updated 10:42", text(frame, R.id.widget_timestamp));
        frame.findViewById(R.id.widget_new_session).performClick();
        assertEquals("midavel://new", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());

        ListView list = rows(id, WidgetSessionsService.class, R.id.widget_sessions_list);
        assertEquals(3, list.getChildCount());
        View unread = list.getChildAt(0);
        View read = list.getChildAt(1);
        // An unread session shows a filled dot; a read one shows a ring.
        assertEquals(R.drawable.widget_dot, drawableOf(unread, R.id.widget_session_dot));
        assertEquals(R.drawable.widget_ring, drawableOf(read, R.id.widget_session_dot));
        assertEquals("Fix login", text(unread, R.id.widget_session_name));
        assertEquals("web", text(unread, R.id.widget_session_project));
        assertEquals(View.VISIBLE, unread.findViewById(R.id.widget_session_project).getVisibility());
        // A blank title becomes "Untitled session", and a missing project hides the project line.
        assertEquals("Untitled session", text(read, R.id.widget_session_name));
        assertEquals(View.GONE, read.findViewById(R.id.widget_session_project).getVisibility());
        TextView running = unread.findViewById(R.id.widget_session_status);
        TextView error = read.findViewById(R.id.widget_session_status);
        assertEquals("Running", running.getText().toString());
        // Running and error statuses each get their own label and colour.
        assertEquals(0xFF479FE6, running.getCurrentTextColor());
        assertEquals("Error", error.getText().toString());
        assertEquals(0xFFDA5B4A, error.getCurrentTextColor());
        // A done status gets no label, so the status view is hidden.
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.widget_session_status).getVisibility());
        // The slash in "s/1" is percent-encoded, so the id stays one path segment.
        assertEquals("midavel://session/s%2F1", tap(list, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void usageWidgetListsProvidersWithTheirWindows() {
        int id = place(UsageWidgetProvider.class, R.layout.widget_usage);
        update("usage", "{\"mode\":\"used\",\"providers\":["
            + "{\"id\":\"claude\",\"name\":\"Claude\",\"windows\":["
            + "{\"label\":\"5h\",\"reset\":\"in 2h\",\"value\":\"40%\",\"percent\":40,\"tone\":\"warn\"},"
            + "{\"label\":\"Credits\",\"value\":\"$3\"}]},"
            + "{\"id\":\"none\",\"name\":\"None\",\"windows\":[]},"
            + "{\"id\":\"acme\",\"name\":\"acme\",\"windows\":[{\"label\":\"Day\",\"value\":\"1%\",\"percent\":1}]}]}");
        assertEquals("used", text(widget(id), R.id.widget_subtitle));

        ListView list = rows(id, WidgetUsageService.class, R.id.widget_usage_list);
        // The provider with no windows is left out, giving the first provider, its two windows,
        // acme, and acme's Day window.
        assertEquals(5, list.getChildCount());
        View claude = list.getChildAt(0);
        assertEquals("Claude", text(claude, R.id.usage_provider_name));
        assertEquals(View.VISIBLE, claude.findViewById(R.id.usage_provider_logo).getVisibility());
        assertEquals(R.drawable.widget_logo_claude, drawableOf(claude, R.id.usage_provider_logo));
        View acme = list.getChildAt(3);
        assertEquals(View.GONE, acme.findViewById(R.id.usage_provider_logo).getVisibility());
        // Without a known logo, the row shows the name's first letter in upper case.
        assertEquals("A", text(acme, R.id.usage_provider_initial));

        View window = list.getChildAt(1);
        // The label and the reset text are joined by two spaces.
        assertEquals("5h  in 2h", text(window, R.id.usage_window_label));
        assertEquals("40%", text(window, R.id.usage_window_value));
        Bitmap bar = ((BitmapDrawable) ((ImageView) window.findViewById(R.id.usage_window_bar)).getDrawable()).getBitmap();
        assertEquals(WidgetRenderer.usageBarWidthPx(activity, id), bar.getWidth());
        // Filled to 40% in the warning colour over the raised track.
        assertEquals(0xFFC67F13, bar.getPixel(bar.getWidth() * 38 / 100, bar.getHeight() / 2));
        assertEquals(WidgetRenderer.blend(0xFF1B1918, 0xFFDBD7CC, 0.14f), bar.getPixel(bar.getWidth() * 42 / 100, bar.getHeight() / 2));
        // The Credits window has no percent, so its bar is hidden.
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.usage_window_bar).getVisibility());
        // Tapping a window links to the usage settings for its provider's id.
        assertEquals("midavel://settings/usage?provider=claude", tap(list, 1));
    }

    @Test
    public void refreshButtonQueuesOrTellsTheListeningWebLayer() throws JSONException {
        int id = place(SessionsWidgetProvider.class, R.layout.widget_sessions);
        widget(id).findViewById(R.id.widget_refresh).performClick();
        idle();
        // With no listener, the tap is only queued, and the line asks the user to open the app.
        assertEquals("Open MidaVel to refresh", text(widget(id), R.id.widget_timestamp));

        String events = listen("WidgetBridge", "refreshRequested");
        widget(id).findViewById(R.id.widget_refresh).performClick();
        idle();
        assertEquals(1, answers(events).size());
        // The earlier queued tap was request 1, so this tap is request 2.
        assertEquals(2, answers(events).get(0).getJSObject("data").getInt("requested"));
        assertEquals("Refreshing\u2026", text(widget(id), R.id.widget_timestamp));
    }

    @Test
    public void placingAWidgetAndRemovingTheLastTellTheWebLayer() {
        String events = listen("WidgetBridge", "widgetsChanged");
        int id = place(UsageWidgetProvider.class, R.layout.widget_usage);
        // Placing the first widget sends one event; the disabled broadcast below sends the second.
        assertEquals(1, answers(events).size());
        shadowOf(AppWidgetManager.getInstance(activity)).getAppWidgetProviderFor(id)
            .onReceive(activity, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        idle();
        assertEquals(2, answers(events).size());
    }

    private static int drawableOf(View parent, int id) {
        // Gives the resource id the view's drawable was created from.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
