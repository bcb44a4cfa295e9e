/*
 * Receives the default-locale voices and current voice after engine init, or an error message.
 */
package com.pellavio.notificationvoice.voice;

import com.pellavio.notificationvoice.model.tts.VoiceItem;

import java.util.List;

public interface VoiceInitCallback {
    void getVoices(List<VoiceItem> voices, VoiceItem currentVoice);

    void onError(String error);
}
