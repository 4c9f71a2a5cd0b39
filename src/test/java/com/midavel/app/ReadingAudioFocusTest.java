/*
 * Drives the ReadingAudioFocus plugin with acquire and release calls while the test plays the
 * system's part. Robolectric's AudioManager shadow records each focus request. The test takes that
 * request's listener, fires focus changes into it, and reads the focusChanged answers back as id
 * and state pairs.
 */
package com.midavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioManager;

public class ReadingAudioFocusTest extends WebLayerTest {

    @Test
    public void focusChangesReachTheWebLayerForTheOwningIdOnly() throws JSONException {
        String events = listen("ReadingAudioFocus", "focusChanged");
        assertTrue(acquire("{\"id\":\"a\"}").getJSObject("data").getBoolean("granted"));
        // Each grant replaces the last recorded request, so a's listener must be taken before b
        // acquires.
        AudioManager.OnAudioFocusChangeListener first = lastListener();
        first.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        first.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);

        assertTrue(acquire("{\"id\":\"b\"}").getJSObject("data").getBoolean("granted"));
        AudioManager.OnAudioFocusChangeListener second = lastListener();
        // This gain reaches a's old listener after b holds the focus, and the expected list shows
        // no event for it.
        first.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // A release by an id that does not own the focus leaves b holding it.
        call("ReadingAudioFocus", "release", "{\"id\":\"a\"}");
        second.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A permanent loss gives the focus up, so b hears no more.
        second.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Runs posted main-thread work so every event is in the recorded scripts before they are
        // read.
        idle();

        List<String> seen = new ArrayList<>();
        for (JSObject event : answers(events)) {
            seen.add(event.getJSObject("data").getString("id") + " " + event.getJSObject("data").getString("state"));
        }
        // Traced: a's gain gives gained and its transient loss gives paused. a's late gain is
        // dropped. b's permanent loss gives lost, and b's gain after that is dropped.
        assertEquals(List.of("a gained", "a paused", "b lost"), seen);
    }

    @Test
    public void acquireNeedsAnIdAndReportsADeniedRequest() throws JSONException {
        assertRejected(acquire("{}"), "A reading id is required");
        // With the request refused, the plugin still succeeds but answers granted false.
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertFalse(acquire("{\"id\":\"a\"}").getJSObject("data").getBoolean("granted"));
    }

    private JSObject acquire(String options) {
        return call("ReadingAudioFocus", "acquire", options);
    }

    private ShadowAudioManager audio() {
        return shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
    }

    private AudioManager.OnAudioFocusChangeListener lastListener() {
        return audio().getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
    }
}
