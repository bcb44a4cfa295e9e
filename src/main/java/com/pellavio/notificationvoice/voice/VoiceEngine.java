/*
 * Speaks text through Android TextToSpeech and tracks the ids of pending utterances so a given one
 * can be stopped. It also listens to its own utterance progress. When an utterance starts it may
 * pause music with a media key and set the music stream volume; when an utterance finishes or
 * fails it restores the volume, and it resumes music once no tracked ids remain. setNewPrefs only
 * stores preferences, and setPrefs applies them on the next speak or test, with firstInit
 * recording whether they are applied. Engine init fills the voice list with voices for the default
 * locale and passes them, or an error, to a VoiceInitCallback.
 */
package com.pellavio.notificationvoice.voice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.KeyEvent;

import com.pellavio.notificationvoice.R;
import com.pellavio.notificationvoice.model.tts.VoiceItem;
import com.pellavio.notificationvoice.parts.Prefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@SuppressLint("NewApi")
public class VoiceEngine extends UtteranceProgressListener implements TextToSpeech.OnInitListener {
    private Context context;
    private List<VoiceItem> voices = new ArrayList<>();
    private TextToSpeech tts = null;
    /**
     * Ids given to speak that have not yet finished. onDone and onError remove them, and stopSpeak
     * and test clear the list.
     */
    private List<String> listIds = new ArrayList<>();
    private AudioManager audioManager = null;
    /**
     * Id of the utterance now speaking. onStart sets it for every id except TEST_ID.
     */
    private String currentId = null;
    /**
     * Set only when onStart paused music, so a play key is sent only for music this class paused.
     */
    private boolean isMusicPlay = false;
    private boolean volEnable = false;
    private int volVal = 0;
    /**
     * Music volume read in onStart, before volVal replaces it, and written back in onDone or
     * onError.
     */
    private int volSavedVal = 0;
    private static final String TEST_ID = "test_id";
    /**
     * The no-argument Handler uses the Looper of the constructing thread, so delayed speech runs
     * on that thread.
     */
    private Handler handler = new Handler();
    private static final int PAUSE = 500;
    private VoiceInitCallback voiceInitCallback = null;
    /**
     * True once setPrefs has run for the current preferences.
     */
    private boolean firstInit = false;
    float speechRate = 1f;
    float pitch = 1f;
    boolean playerControl = true;
    String voiceStr = null;

    public VoiceEngine(Context context, VoiceInitCallback callback, Prefs prefs) {
        this.context = context;
        voiceInitCallback = callback;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        tts = new TextToSpeech(this.context, this);
        tts.setOnUtteranceProgressListener(this);
        // The preferences are stored before the engine finishes init and are applied on the first
        // speak.
        setNewPrefs(prefs);
    }

    public synchronized void speak(final String text, final String id) {
        // During a call the text is dropped and its id is never tracked.
        if (isCallActive()) return;
        // The id is added before the delay, so stopSpeak can match it during the PAUSE of 500 ms
        // before it reaches the engine.
        listIds.add(id);
        if (!firstInit) {
            setPrefs();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // QUEUE_ADD appends after any current speech. The id comes back as utteranceId
                    // in onStart, onDone and onError.
                    tts.speak(text, TextToSpeech.QUEUE_ADD, null, id);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, PAUSE);
    }

    /**
     * Acts only while speaking with a tracked current id. It stops if id matches it, or else if
     * id is still queued in listIds. onDone is called directly after clearing the list, so volume
     * and music playback are restored.
     */
    public synchronized void stopSpeak(String id) {
        try {
            if (tts.isSpeaking() && currentId != null)
                if (id.equals(currentId)) {
                    tts.stop();
                    listIds.clear();
                    onDone(currentId);
                } else
                    for (String ids : listIds)
                        if (ids.equals(id)) {
                            tts.stop();
                            listIds.clear();
                            onDone(currentId);
                            break;
                        }
        } catch (Exception en) {

        }
    }

    public synchronized void test() {
        try {
            if (!firstInit) {
                setPrefs();
            }
            // QUEUE_FLUSH drops anything queued, and the engine reports no onDone for it, so the
            // tracked ids are finished here as in stopSpeak. TEST_ID is kept out of listIds and
            // currentId.
            listIds.clear();
            if (currentId != null) onDone(currentId);
            tts.speak(context.getString(R.string.test_msg), TextToSpeech.QUEUE_FLUSH, null, TEST_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the name with each VoiceItem code in the list filled by fillVoices. Returns null if
     * the list is empty or nothing matches.
     */
    private Voice findVoice(String name) {
        Voice voice = null;
        for (VoiceItem item : voices)
            if (name.equals(item.getCode())) {
                voice = item.getVoice();
                break;
            }
        return voice;
    }

    /**
     * Only stores values; the next speak or test applies them.
     */
    public void setNewPrefs(Prefs prefs) {
        pitch = prefs.pitch;
        playerControl = prefs.playerControl;
        speechRate = prefs.speechRate;
        voiceStr = prefs.voice;
        volEnable = prefs.volEnable;
        volVal = prefs.volVal;
        // Forces the next speak or test to call setPrefs.
        firstInit = false;
    }

    /**
     * firstInit is set in finally, so a failed apply is not retried until setNewPrefs or the
     * engine's init. An empty or unmatched voice name keeps the engine's voice.
     */
    private void setPrefs() {
        Voice voice = null;
        try {
            if (!voiceStr.isEmpty()) voice = findVoice(voiceStr);
            if (voice != null) tts.setVoice(voice);
            tts.setPitch(pitch);
            tts.setSpeechRate(speechRate);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            firstInit = true;
        }
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            Log.v("TTS", "Success");
            fillVoices();
            // Because the voices have only just been filled, this reset makes a voice name applied
            // earlier get looked up again against the filled list.
            firstInit = false;
        } else if (status == TextToSpeech.ERROR) {
            Log.e("TTS", "Not Bound to TTS Engine");
            if (voiceInitCallback != null) {
                voiceInitCallback.onError("Not Bound to TTS Engine");
            }
            // On error the callback gets no voice list.
            return;
        }
        if (voiceInitCallback != null && tts != null) {
            VoiceItem voice = null;
            Voice ttsVoice = tts.getVoice();
            // The current voice may be null, and then getVoices receives null for it.
            if (ttsVoice != null) voice = new VoiceItem(context, ttsVoice);
            voiceInitCallback.getVoices(voices, voice);
        }
    }

    private void fillVoices() {
        try {
            // The list is cleared first, so a repeated init does not add duplicates.
            voices.clear();
            Set<Voice> ttsVoices = tts.getVoices();
            for (Voice voice : ttsVoices) {
                // Locale equality is exact: with a default of en_US, voices for en or en_GB are
                // skipped.
                if (voice.getLocale().equals(Locale.getDefault())) {
                    VoiceItem item = new VoiceItem(context, voice);
                    voices.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart(String utteranceId) {
        if (!utteranceId.equals(TEST_ID)) currentId = utteranceId;
        // Music is paused only if it is playing at that moment.
        if (playerControl && audioManager.isMusicActive()) {
            isMusicPlay = true;
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
            audioManager.dispatchMediaKeyEvent(event);
        }
        if (volEnable) {
            // The volume flags are 0, so no volume UI is requested.
            volSavedVal = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volVal, 0);
        }
    }

    @Override
    public synchronized void onDone(String utteranceId) {
        // TEST_ID is never put in listIds, so it leaves the tracking alone.
        if (!utteranceId.equals(TEST_ID)) {
            currentId = null;
            listIds.remove(utteranceId);
        }
        if (volEnable)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volSavedVal, 0);

        // Music resumes only after the last tracked id. With ids a and b queued, finishing a
        // leaves [b] and music stays paused; finishing b empties the list and sends play.
        if (playerControl && isMusicPlay && listIds.size() == 0) {
            isMusicPlay = false;
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
            audioManager.dispatchMediaKeyEvent(event);
        }
    }

    @Override
    public synchronized void onError(String utteranceId) {
        if (volEnable)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volSavedVal, 0);
        // A failed test returns before the music check, so isMusicPlay stays set until a tracked
        // utterance ends.
        if (utteranceId.equals(TEST_ID))
            return;
        currentId = null;
        listIds.remove(utteranceId);
        if (playerControl && isMusicPlay && listIds.size() == 0) {
            isMusicPlay = false;
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
            audioManager.dispatchMediaKeyEvent(event);
        }
    }

    /**
     * Returns the same list instance that fillVoices clears and refills in place.
     */
    public List<VoiceItem> getVoicesList() {
        return voices;
    }

    public void destroy() {
        // Shuts down the TextToSpeech binding and then drops both references.
        tts.shutdown();
        tts = null;
        audioManager = null;
    }

    public boolean isCallActive() {
        // Only MODE_IN_CALL counts as a call; any other audio mode returns false.
        return audioManager.getMode() == AudioManager.MODE_IN_CALL;
    }
}
