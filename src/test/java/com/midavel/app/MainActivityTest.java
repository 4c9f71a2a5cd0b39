/*
 * Checks that the started activity exposes all four plugins by name, and that WindowLayout's get
 * call succeeds and reports an edge-to-edge layout.
 */
package com.midavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.json.JSONException;
import org.junit.Test;

public class MainActivityTest extends WebLayerTest {

    @Test
    public void startsWithTheFourPluginsRegistered() {
        for (String plugin : new String[] {"WidgetBridge", "ReadingAudioFocus", "RuntimeWebSocket", "WindowLayout"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
    }

    @Test
    public void windowLayoutReportsEdgeToEdgeOnSdk35() throws JSONException {
        // An empty options object is enough, and the payload comes back under data.
        JSObject answer = call("WindowLayout", "get", "{}");
        assertTrue(answer.getBoolean("success"));
        assertEquals(true, answer.getJSObject("data").getBoolean("edgeToEdge"));
    }
}
