/*
 * Wraps a platform text-to-speech Voice for display in a chooser. setVoice copies the voice's name
 * and locale, infers a gender from markers in that name, then builds a localized label from
 * resource strings that initStr loads at construction. initStr must run before setVoice, because
 * setName reads those strings. With the context-only constructor, name, code and voice stay null
 * until setVoice is called.
 */
package com.pellavio.notificationvoice.model.tts;

import android.content.Context;
import android.speech.tts.Voice;

import com.pellavio.notificationvoice.R;

import java.util.Locale;

public class VoiceItem {
    private String name;
    private String code;
    private String prefix = "";
    private Gender gender = Gender.UNKNOWN;
    private String maleStr;
    private String femaleStr;
    private String voiceStr;
    private Voice voice;
    private Locale locale;


    public VoiceItem(Context context) {
        initStr(context);
    }

    public VoiceItem(Context context, Voice voice) {
        initStr(context);
        setVoice(voice);
    }

    private void initStr(Context context) {
        maleStr = context.getString(R.string.male);
        femaleStr = context.getString(R.string.female);
        voiceStr = context.getString(R.string.voice);
    }


    /**
     * The voice must be non-null, since its name is read at once. Gender is changed only when the
     * name contains a marker.
     */
    public void setVoice(Voice voice) {
        this.voice = voice;
        this.code = voice.getName();
        this.locale = voice.getLocale();
        // FEMALE must be tested first because "#male" is a substring of "#female": a name like
        // "en-x#female" would otherwise be classed as MALE.
        if (code.contains(Gender.FEMALE.toString())) {
            gender = Gender.FEMALE;
        } else if (code.contains(Gender.MALE.toString())) {
            gender = Gender.MALE;
        }
        setName();
    }

    /**
     * Builds "[gender] voice [prefix] (code)". For example, a FEMALE voice with an empty prefix
     * gives femaleStr + " " + voiceStr + " (" + code + ")".
     */
    private void setName() {
        StringBuilder builder = new StringBuilder();
        if (gender != Gender.UNKNOWN) {
            builder.append(gender == Gender.FEMALE ? femaleStr : maleStr);
            builder.append(" ");
        }
        builder.append(voiceStr);
        builder.append(" ");
        if (!prefix.isEmpty()) {
            builder.append(prefix);
            builder.append(" ");
        }
        builder.append("(").append(code).append(")");
        name = builder.toString();
    }


    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public Voice getVoice() {
        return voice;
    }

    /**
     * toString returns the marker text that setVoice searches for inside voice names.
     */
    public enum Gender {
        MALE("#male"),
        FEMALE("#female"),
        UNKNOWN("#unknown");

        private final String gender;

        Gender(String gender) {
            this.gender = gender;
        }

        @Override
        public String toString() {
            return gender;
        }
    }
}
