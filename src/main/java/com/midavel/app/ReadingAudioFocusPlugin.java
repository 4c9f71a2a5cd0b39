/*
 * Lets the web layer claim and release transient audio focus for one reading, identified by a
 * caller-supplied id, and reports focus changes back as "focusChanged" events. acquire, release
 * and teardown run their work on the UI thread, so the shared ownerId, request and listener fields
 * are changed in one sequence. acquire abandons any earlier hold before requesting anew, so at
 * most one reading owns focus at a time. abandon clears all three fields and serves acquire,
 * release, the listener on permanent loss, and activity teardown.
 */
package com.midavel.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ReadingAudioFocus")
public class ReadingAudioFocusPlugin extends Plugin {
    private AudioManager audioManager;
    private AudioFocusRequest request;
    private AudioManager.OnAudioFocusChangeListener listener;
    /**
     * Id of the reading that currently holds focus, or null; the listener and release compare
     * against it so a stale id cannot act on a newer hold.
     */
    private String ownerId;

    @Override
    public void load() {
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @PluginMethod
    public void acquire(PluginCall call) {
        String id = call.getString("id");
        if (id == null || id.isEmpty()) {
            call.reject("A reading id is required");
            return;
        }
        getActivity().runOnUiThread(() -> {
            // Drops any previous reading's focus first; its listener then sees ownerId changed and
            // stays silent.
            abandon();
            if (audioManager == null) {
                // Without the audio service the call still resolves, with granted false, rather
                // than rejecting.
                resolveGranted(call, false);
                return;
            }

            ownerId = id;
            listener = focusChange -> {
                // Ignores callbacks belonging to a hold that has since been replaced or released.
                if (!id.equals(ownerId)) return;

                String state;
                if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    state = "gained";
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    state = "paused";
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    // Permanent loss gives up the hold entirely, so a new acquire is needed before
                    // playing again.
                    abandon();
                    state = "lost";
                } else {
                    // Any other focus code produces no event.
                    return;
                }

                JSObject event = new JSObject();
                event.put("id", id);
                event.put("state", state);
                notifyListeners("focusChanged", event);
            };

            int result;
            // API 26 and later use AudioFocusRequest; older versions fall back to the deprecated
            // listener-based call on the music stream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(listener)
                    .build();
                result = audioManager.requestAudioFocus(request);
            } else {
                @SuppressWarnings("deprecation")
                int legacyResult = audioManager.requestAudioFocus(
                    listener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                );
                result = legacyResult;
            }

            boolean granted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            // A refused request has already set ownerId and listener, so they are cleared before
            // resolving.
            if (!granted) abandon();
            resolveGranted(call, granted);
        });
    }

    @PluginMethod
    public void release(PluginCall call) {
        String id = call.getString("id");
        getActivity().runOnUiThread(() -> {
            // Only the current owner's id releases focus; a missing or stale id still resolves,
            // without effect.
            if (id != null && id.equals(ownerId)) abandon();
            call.resolve();
        });
    }

    private void resolveGranted(PluginCall call, boolean granted) {
        JSObject result = new JSObject();
        result.put("granted", granted);
        call.resolve(result);
    }

    private void abandon() {
        ownerId = null;
        if (audioManager == null) return;
        // Abandons focus the same way acquire requested it: through the stored request on API 26+,
        // otherwise through the listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && request != null) {
            audioManager.abandonAudioFocusRequest(request);
        } else if (listener != null) {
            @SuppressWarnings("deprecation")
            AudioManager.OnAudioFocusChangeListener legacyListener = listener;
            audioManager.abandonAudioFocus(legacyListener);
        }
        request = null;
        listener = null;
    }

    @Override
    protected void handleOnDestroy() {
        getActivity().runOnUiThread(this::abandon);
    }
}
