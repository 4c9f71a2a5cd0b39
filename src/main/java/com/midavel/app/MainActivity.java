/*
 * Starts the app as a Capacitor bridge activity and adds four plugins of this package to it, so
 * the web layer can call them by name.
 */
package com.midavel.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins of this package are registered before the bridge is created in super.onCreate.
        registerPlugin(WidgetBridgePlugin.class);
        registerPlugin(ReadingAudioFocusPlugin.class);
        registerPlugin(RuntimeWebSocketPlugin.class);
        registerPlugin(WindowLayoutPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
