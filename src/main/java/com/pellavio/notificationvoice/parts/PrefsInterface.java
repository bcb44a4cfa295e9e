/*
 * Defines, as interface constants, the preference keys, JSON field names and default values, so
 * every class that uses them reads and writes the same names. The constants are plain values with
 * no behaviour, and the interface has no methods.
 */
package com.pellavio.notificationvoice.parts;

public interface PrefsInterface {
	String AD_COUNT = "ad_count";
	String PREFS_STRING = "notyvoice";

	String STRING_REPLACER = "string_replacer";
	String TEXT_CUT = "text_cut";
	String TTS_VOICE = "tts_voice_str";
	String TTS_VOL_VAL = "tts_vol_val";
	String TTS_SPEECH_RATE = "tts_speech_rate";
	String TTS_PITCH = "tts_pitch";
	String DND_FROM = "dnd_from";
	String DND_TO = "dnd_to";
	String DND_ENABLE = "dnd_enable";
	String DONATED = "donated3";
	String FIRST_RUN = "first_run";
	String TTS_DATA_OK = "tts_data_ok";
	String NOTIFICATION = "notification";
	String AUDIO_JACK = "audio_jack";
	String BT_DEVICES = "bt_devices";

	String HEADSET_PLUGGED = "headset_plugged";
	String SERVICE_ENABLE = "service_enable";
	String STOP_MUSIC = "stop_music";
	String ON_SCREEN_ON = "screen_on";
	String REPLACE_CHARS_LIST = "replacement_list";
	String IGNORING_LIST = "ignoring_list";
	String IGNORING_T_LIST = "ignoring_t_list";
	String TTS_VOL_ENABLE = "tts_vol_enable";

	String RTL_SUPPORT = "rtl_support";
	String RTL_LINE_MAX_SIZE = "rtl_line_max_size";
	String RTL_CONTEXTUAL_SUPPORT = "rtl_contextual_support";
	String FILTER = "filter";
	String APPS = "apps";
	String STYLE = "style";
	String BT_NAME = "bt_name";
	String BT_MAC = "bt_mac";
	/**
	 * Newline delimiter for lists that are kept as a single string.
	 */
	String LIST_DELIMETER = "\n";

	String MSG_TEXT = "msg_text";
	String MSG_TITLE = "msg_title";
	String NPA = "npa";
	String PP = "pp";
	/**
	 * Default values, one for each value type; the string default is null rather than an empty
	 * string.
	 */
	int INT = 0;
	boolean BOOL = false;
	String STRING = null;

	/**
	 * Keys of the per-app JSON records; they line up with the per-app options Service reads:
	 * package, style, group, big text, ongoing and display mode.
	 */
	String JSON_PKG = "pkg";
	String JSON_NANE = "name";
	String JSON_STYLE = "appstyle";
	String JSON_GROUP = "flag_group";
	String JSON_NOBIGTEXT = "no_bigtext";
	String JSON_ONGOING = "flag_ongoing";
	String JSON_DISPAPP = "flag_dispapp";

}
