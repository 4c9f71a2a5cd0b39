/*
 * Tests the WidgetBridge plugin's snapshot size limit, its report of which widget kinds are
 * placed, and the refresh handshake. In that handshake, refresh taps raise a requested counter,
 * and the web layer acknowledges or fails requests by sequence number while the sessions widget's
 * timestamp line follows the state.
 */
package com.midavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import java.util.Arrays;

import org.json.JSONException;
import org.junit.Test;

public class WidgetBridgeTest extends WebLayerTest {

    @Test
    public void updateRejectsNoSnapshotOrOneOver64KiB() throws JSONException {
        assertRejected(call("WidgetBridge", "update", "{}"), "Invalid widget snapshots");
        // 64 * 1024 = 65536 characters are accepted, and one more is rejected.
        char[] limit = new char[64 * 1024];
        Arrays.fill(limit, 'x');
        assertTrue(update("usage", new String(limit)).getBoolean("success"));
        assertRejected(update("sessions", new String(limit) + "x"), "Invalid widget snapshots");
    }

    @Test
    public void installedReportsWhichKindsArePlaced() throws JSONException {
        JSObject none = call("WidgetBridge", "installed", "{}").getJSObject("data");
        assertFalse(none.getBoolean("usage"));
        assertFalse(none.getBoolean("sessions"));
        // Placing only a sessions widget turns on only its kind.
        place(SessionsWidgetProvider.class, R.layout.widget_sessions);
        JSObject sessions = call("WidgetBridge", "installed", "{}").getJSObject("data");
        assertFalse(sessions.getBoolean("usage"));
        assertTrue(sessions.getBoolean("sessions"));
    }

    @Test
    public void refreshHandshakeKeepsTheCountersAndTheSyncLine() throws JSONException {
        int id = place(SessionsWidgetProvider.class, R.layout.widget_sessions);
        update("sessions", "{\"updated\":\"9:00\",\"labels\":{\"failed\":\"Offline\"}}");
        for (int tap = 0; tap < 3; tap++) {
            widget(id).findViewById(R.id.widget_refresh).performClick();
            idle();
        }
        // Three taps raise requested to 3 while nothing is acknowledged.
        assertPending(3, 0);

        // Only a sequence above the last acknowledgement and not past the latest request is stored.
        acknowledge(4);
        assertPending(3, 0);
        acknowledge(2);
        // 1 is not above the stored 2, so acknowledged stays at 2.
        acknowledge(1);
        assertPending(3, 2);
        // With a request still open, the line keeps asking the user to open the app.
        assertEquals("Open MidaVel to refresh", text(widget(id), R.id.widget_timestamp));

        // A failure marks every outstanding request up to the latest as failed.
        call("WidgetBridge", "reportRefreshFailure", "{\"requested\":2}");
        // The failure text comes from the snapshot's labels.failed entry.
        assertEquals("Offline", text(widget(id), R.id.widget_timestamp));

        acknowledge(3);
        assertPending(3, 3);
        // Once every request is acknowledged, the line shows the snapshot's updated time again.
        assertEquals("Updated 9:00", text(widget(id), R.id.widget_timestamp));

        assertRejected(call("WidgetBridge", "acknowledgeRefresh", "{}"), "Missing refresh sequence");
        assertRejected(call("WidgetBridge", "reportRefreshFailure", "{}"), "Missing refresh sequence");
    }

    private void acknowledge(int requested) throws JSONException {
        assertTrue(call("WidgetBridge", "acknowledgeRefresh", "{\"requested\":" + requested + "}").getBoolean("success"));
    }

    private void assertPending(int requested, int acknowledged) throws JSONException {
        JSObject pending = call("WidgetBridge", "pendingRefresh", "{}").getJSObject("data");
        assertEquals(requested, pending.getInt("requested"));
        assertEquals(acknowledged, pending.getInt("acknowledged"));
    }
}
