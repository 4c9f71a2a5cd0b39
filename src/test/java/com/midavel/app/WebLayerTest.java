/*
 * Base class for tests that need the running app. It starts MainActivity under Robolectric with a
 * WebView shadow that keeps every script the bridge evaluates, and it reaches plugins through the
 * androidBridge message handler. A call posts a JSON message under a fresh callback id. Answers
 * are found by parsing the recorded fromNative scripts whose callbackId matches, and await pumps
 * the main looper until one appears. The widget helpers place providers through the
 * AppWidgetManager shadow, fill a widget's ListView from a service's factory, and tap rows to read
 * the link MainActivity is started with.
 */
package com.midavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity under Robolectric and calls its plugins as Capacitor's JavaScript does: a
 * message to the androidBridge interface, answered by window.Capacitor.fromNative(...).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebLayerTest.RecordingWebView.class, WebLayerTest.HostServiceWorkerController.class})
public abstract class WebLayerTest {
    private ActivityController<MainActivity> controller;
    protected MainActivity activity;
    // Counts posted messages, so callback ids are "1", "2" and so on, unique within one test.
    private int callbacks;

    /** The host's WebView, keeping every script that the bridge evaluates. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * A copy-on-write list lets answers() iterate while further scripts are added.
         */
        final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Passes the script on, so the shadow's usual handling still happens.
            super.evaluateJavascript(script, callback);
        }
    }

    /** A device's service worker controller; Robolectric's WebViewFactory has none. */
    @Implements(ServiceWorkerController.class)
    public static class HostServiceWorkerController {
        @Implementation
        public static ServiceWorkerController getInstance() {
            // Gives a fresh controller that has no settings and ignores the client it is handed.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Before
    public void startApp() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        // setup() runs onCreate, where the bridge is built, so the WebView package must be
        // reported first.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopApp() {
        // Takes the activity through its end of life, then runs the work those steps posted.
        controller.pause().stop().destroy();
        idle();
    }

    protected WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Sends one plugin call and returns its callback id. */
    protected String post(String plugin, String method, String options) {
        // Pre-increment, so the first id is "1" and none is ever "0".
        String callbackId = String.valueOf(++callbacks);
        MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        // The options are spliced in unquoted, so the caller must pass a JSON object literal.
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\""
            + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return callbackId;
    }

    /** The answer to one call, waiting for the plugin thread. */
    protected JSObject call(String plugin, String method, String options) {
        String callbackId = post(plugin, method, options);
        // Plugin methods answer from another thread, so this polls until an answer under the id is
        // recorded.
        await(() -> !answers(callbackId).isEmpty());
        // Only the first answer is returned; a listener's id can gather more answers later.
        return answers(callbackId).get(0);
    }

    /** Gives the widgets a snapshot as the web layer does; kind is usage or sessions. */
    protected JSObject update(String kind, String snapshot) {
        // quote turns the snapshot into a JSON string, so "{}" for sessions is sent as
        // {"sessions":"{}"} and the plugin receives text.
        return call("WidgetBridge", "update", "{\"" + kind + "\":" + org.json.JSONObject.quote(snapshot) + "}");
    }

    protected static void assertRejected(JSObject answer, String message) throws JSONException {
        assertFalse(answer.getBoolean("success"));
        assertEquals(message, answer.getJSObject("error").getString("message"));
    }

    /** Adds a listener and returns the callback id that its events answer. */
    protected String listen(String plugin, String event) {
        // Uses post rather than call, because addListener may not answer until an event fires, and
        // call would wait for that.
        String callbackId = post(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
        // Calls run in order on the plugin thread, so once a later one answers the listener is added.
        call(plugin, "checkPermissions", "{}");
        return callbackId;
    }

    /** Every answer so far under a callback id, oldest first. */
    protected List<JSObject> answers(String callbackId) {
        List<JSObject> found = new ArrayList<>();
        for (String script : ((RecordingWebView) Shadow.extract(webView())).scripts) {
            if (!script.startsWith("window.Capacitor.fromNative(")) continue;
            try {
                // 28 is the length of "window.Capacitor.fromNative(", and the last character
                // dropped is the closing parenthesis, leaving the JSON answer.
                JSObject answer = new JSObject(script.substring(28, script.length() - 1));
                if (callbackId.equals(answer.getString("callbackId"))) found.add(answer);
            } catch (JSONException error) {
                throw new AssertionError(error);
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds, letting other threads work. */
    protected static void await(BooleanSupplier condition) {
        // Ten seconds before the assertion below fails the test.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs due main-thread work first, since answers are evaluated on the main thread.
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                // Sleeps briefly so plugin and network threads can make progress between checks.
                Thread.sleep(5);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }

    /** Places a widget as the launcher does, which runs its provider's onUpdate. */
    protected int place(Class<? extends AppWidgetProvider> provider, int layout) {
        int id = shadowOf(AppWidgetManager.getInstance(activity)).createWidget(provider, layout);
        // Runs the update work the placement posted, so the widget's frame is drawn before it is
        // returned.
        idle();
        return id;
    }

    /** The placed widget's current frame. */
    protected View widget(int id) {
        return shadowOf(AppWidgetManager.getInstance(activity)).getViewFor(id);
    }

    protected String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The widget's list as the launcher fills it: rows from the service's factory, each applied as a
     * collection item in a frame, so that tapping one merges its fill-in intent into the template.
     */
    protected ListView rows(int widgetId, Class<? extends RemoteViewsService> service, int listId) {
        Intent intent = new Intent(activity, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(service).onGetViewFactory(intent);
        // Calls onCreate as the launcher does, which loads the data before getCount is read.
        factory.onCreate();
        // The launcher inflates with its own context, not the app's AppCompat activity.
        Context launcher = activity.getApplicationContext();
        List<View> frames = new ArrayList<>();
        for (int position = 0; position < factory.getCount(); position++) {
            RemoteViews row = factory.getViewAt(position);
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            FrameLayout frame = new FrameLayout(launcher);
            frame.addView(row.apply(launcher, frame));
            frames.add(frame);
        }
        ListView list = widget(widgetId).findViewById(listId);
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return frames.size(); }
            @Override public Object getItem(int position) { return frames.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) { return frames.get(position); }
        });
        // An exact 1000 by 4000 size makes the ListView lay out and attach its rows, so getChildAt
        // returns them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    /** Taps a row of a list from rows() and returns the link of the activity it starts. */
    protected String tap(ListView list, int position) {
        // Clicks the attached child, which fires the row's merged intent; the started activity is
        // read from the application's shadow.
        list.performItemClick(list.getChildAt(position), position, position);
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return started.getDataString();
    }

    protected static void idle() {
        // Runs only the tasks that are due on the main looper, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
