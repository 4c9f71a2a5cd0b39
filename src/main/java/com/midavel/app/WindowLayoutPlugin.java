package com.midavel.app;

import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Reports to the web layer how the window meets the display. */
@CapacitorPlugin(name = "WindowLayout")
public class WindowLayoutPlugin extends Plugin {

  @PluginMethod
  public void get(PluginCall call) {
    JSObject result = new JSObject();
    // Edge-to-edge is reported for API level 35 and above.
    result.put("edgeToEdge", Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM);
    call.resolve(result);
  }
}
