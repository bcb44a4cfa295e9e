/*
 * Holds the app's settings as public fields backed by a SharedPreferences file. The constructor
 * opens the file and calls load, which reads each key with a default, parses the device and
 * per-app JSON arrays, and splits the delimited string lists. Callers change fields and then call
 * save, which stages every field on a single editor and commits once. Static helpers classify
 * package names against built-in lists using case-insensitive exact matching. floatToVal and
 * valToFloat convert between float rates and an integer scale.
 */
package com.pellavio.notificationvoice.parts;

import android.content.Context;
import android.content.SharedPreferences;

import com.pellavio.notificationvoice.R;
import com.pellavio.notificationvoice.model.bt.BtDevice;
import com.pellavio.notificationvoice.model.dnd.DNDTime;
import com.pellavio.notificationvoice.model.gui.ItemFilter;
import com.pellavio.notificationvoice.model.notifications.AppInfo;
import com.pellavio.notificationvoice.model.notifications.DispApp;
import com.pellavio.notificationvoice.model.notifications.RtlSupport;
import com.pellavio.notificationvoice.model.notifications.Style;
import com.pellavio.notificationvoice.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Prefs implements PrefsInterface {
    public static final boolean TESTING_ADS = false;
    public static final boolean DEBUG = false;
    public static final int TITLE_MAX = 30;
    public static final int MESSAGE_MAX = 240;
    private static final int AD_OPEN_COUNT = -1;
    /**
     * Written under "ver" on every save, replacing whatever version was loaded.
     */
    private static final int VER = 2;
    private static final String SMILES_MODE = "smiles_mode";
    /**
     * Package lists supply the flag defaults for stored app entries that lack a flag key.
     */
    private static final String[] GROUP_APPS = {"org.thoughtcrime.securesms"};
    public static final String[] LOCAL_WORKAROUND_APPS = {"com.microsoft.office.outlook", "com.tencent.mm"};
    private static final String[] ONGOING_APPS = {"com.ifttt.ifttt"};
    private static final String[] NO_BIGTEXT_APPS = {"org.telegram.messenger", "org.thunderdog.challegram", "com.google.android.talk", "com.google.android.apps.fireball", "com.google.android.apps.tachyon", "com.viber.voip", "com.skype.raider", "com.whatsapp", "com.facebook.mlite", "com.facebook.orca", "com.tencent.mm", "com.snapchat.android"};
    /**
     * Stored app entries whose package matches this list are dropped during load.
     */
    public static final String[] INGORING_APPS = {"com.pellavio.notificationvoice", "com.pellavio.notificationbridge", "com.android.systemui", "com.android.dialer"};
    public static final String[] DISP_ON_APPS = {"com.google.android.apps.walletnfcrel"};
    public static final String[] DISP_OFF_APPS = {};
    public static final String[] DISP_DND_APPS = {};

    /**
     * One editor, created in the constructor, receives all writes; nothing reaches the file until
     * commit runs at the end of save.
     */
    private SharedPreferences.Editor ed;
    private SharedPreferences pr;

    private boolean isDonated = false;

    public boolean textCut = false;
    public boolean serviceEnable = true;
    public boolean notScreenOn = true;
    public boolean headsetPlugged = true;
    public boolean audioJack = true;

    public int style = Style.STYLE_2;
    public int itemFilter = ItemFilter.ALL;

    public List<AppInfo> apps = new ArrayList<>();

    public boolean firstRun = true;
    public boolean notification = false;

    public float speechRate = 1.0f;
    public float pitch = 1.0f;
    public String voice = "";

    public String msgTitle;
    public String msgText;


    public boolean volEnable = false;
    public int volVal = 0;

    private int adCount = 0;

    public boolean playerControl = true;

    public ArrayList<String> ignoredList = new ArrayList<>();
    public ArrayList<String> ignoredTitList = new ArrayList<>();
    public ArrayList<String> replaceCharsList = new ArrayList<>();

    public ArrayList<BtDevice> audioDevices = new ArrayList<>();
    public DNDTime dndTime;

    public RtlSupport rtlSupport;

    public boolean pp = false;
    public boolean npa = true;

    private int ver = 0;

    public boolean stringReplacer = false;

    public String emojiString = "Emoji";

    /**
     * Stored under the local SMILES_MODE key and read back with TEXT as its default.
     */
    public int smilesMode = SmilesMode.TEXT;

    public interface SmilesMode {
        int DEFAULT = 0;
        int TEXT = 1;
        int REMOVE = 2;
    }

    public Prefs(Context context) {
        pr = context.getSharedPreferences(PREFS_STRING, Context.MODE_MULTI_PROCESS);
        ed = pr.edit();
        load(context);

    }

    /**
     * Scalar defaults match the field initializers, so a fresh install loads the same values the
     * fields start with.
     */
    public void load(Context context) {
        serviceEnable = get(SERVICE_ENABLE, true);
        notScreenOn = get(ON_SCREEN_ON, true);
        headsetPlugged = get(HEADSET_PLUGGED, true);
        style = get(STYLE, Style.STYLE_2);
        itemFilter = get(FILTER, ItemFilter.ALL);
        notification = get(NOTIFICATION, false);
        firstRun = get(FIRST_RUN, true);
        isDonated = get(DONATED, false);
        textCut = get(TEXT_CUT, false);
        stringReplacer = get(STRING_REPLACER, false);
        speechRate = get(TTS_SPEECH_RATE, 1.0f);
        pitch = get(TTS_PITCH, 1.0f);
        voice = get(TTS_VOICE, "");
        audioJack = get(AUDIO_JACK, true);
        playerControl = get(STOP_MUSIC, true);
        volEnable = get(TTS_VOL_ENABLE, false);
        volVal = get(TTS_VOL_VAL, 0);
        smilesMode = get(SMILES_MODE, SmilesMode.TEXT);
        pp = get(PP, false);
        npa = get(NPA, true);
        rtlSupport = new RtlSupport(
                get(RTL_SUPPORT, false),
                get(RTL_CONTEXTUAL_SUPPORT, false),
                get(RTL_LINE_MAX_SIZE, RtlSupport.MAX_LINE_SIZE_DEF)
        );
        msgTitle = get(MSG_TITLE, context.getString(R.string.test_sender));
        msgText = get(MSG_TEXT, context.getString(R.string.test_message));
        dndTime = new DNDTime(
                get(DND_ENABLE, false),
                get(DND_FROM, DNDTime.DND_FROM_DEF),
                get(DND_TO, DNDTime.DND_TO_DEF)
        );
        adCount = get(AD_COUNT, 0);
        ver = get("ver", 0);

        // A malformed array string leaves the list empty. A bad element is skipped, and the
        // remaining elements still load.
        String audioDevStr = get(BT_DEVICES, "");
        audioDevices.clear();
        if (!audioDevStr.isEmpty()) {
            JSONArray btJson = null;
            try {
                btJson = new JSONArray(audioDevStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (btJson != null && btJson.length() > 0) {
                for (int i = 0; i < btJson.length(); i++) {
                    BtDevice result = null;
                    try {
                        JSONObject obj = btJson.getJSONObject(i);
                        String name = obj.getString(BT_NAME);
                        String hw = obj.getString(BT_MAC);
                        result = new BtDevice(hw, name);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (result != null) {
                        audioDevices.add(result);
                    }
                }
            }
        }
        // Uses the same skip-on-error parsing as the device list.
        String jsonStr = get(APPS, "");
        apps.clear();
        if (!jsonStr.isEmpty()) {
            JSONArray payload = null;
            try {
                payload = new JSONArray(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (payload != null && payload.length() > 0) {
                for (int i = 0; i < payload.length(); i++) {
                    AppInfo result = null;
                    try {
                        JSONObject obj = payload.getJSONObject(i);
                        String pkg = obj.getString(JSON_PKG);
                        String name = obj.getString(JSON_NANE);
                        // When a key is absent, appstyle becomes DEFAULT, the three flags fall back
                        // to the built-in package lists, and dispApp becomes DEF.
                        int appstyle = Style.DEFAULT;
                        if (obj.has(JSON_STYLE))
                            appstyle = obj.getInt(JSON_STYLE);
                        boolean onGoing = obj.has(JSON_ONGOING) ? obj.getBoolean(JSON_ONGOING) : isOnGoing(pkg);
                        boolean noBigText = obj.has(JSON_NOBIGTEXT) ? obj.getBoolean(JSON_NOBIGTEXT) : isNoBigText(pkg);
                        boolean groupEnabled = obj.has(JSON_GROUP) ? obj.getBoolean(JSON_GROUP) : isGroupEnabled(pkg);
                        int dispApp = obj.has(JSON_DISPAPP) ? obj.getInt(JSON_DISPAPP) : DispApp.DEF;
                        result = new AppInfo(pkg, name, appstyle, onGoing, noBigText, groupEnabled, dispApp);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Filtered entries are never added to apps, so the next save no longer writes
                    // them.
                    if (result != null && !Utils.equals(result.pkg, INGORING_APPS)) {
                        apps.add(result);
                    }
                }
            }
        }

        // The resource template is used only when the key is absent. A stored empty string yields
        // an empty list, not the template.
        String defRs = context.getString(R.string.replace_char_templ);
        String rs = get(REPLACE_CHARS_LIST, defRs);
        setListString(rs, replaceCharsList);


        String defignS = context.getString(R.string.ignored_template);
        String ignS = get(IGNORING_LIST, defignS);
        setListString(ignS, ignoredList);

        String defignTS = context.getString(R.string.ignoredtit_template);
        String ignTS = get(IGNORING_T_LIST, defignTS);
        setListString(ignTS, ignoredTitList);

        // Always taken from resources; it is never stored.
        emojiString = context.getString(R.string.emoji);
    }

    /**
     * Writes every field, including ones the caller did not change, then commits once.
     */
    public void save() {
        set(SERVICE_ENABLE, serviceEnable);
        set(ON_SCREEN_ON, notScreenOn);
        set(HEADSET_PLUGGED, headsetPlugged);
        set(STYLE, style);
        set(FILTER, itemFilter);
        set(FIRST_RUN, firstRun);

        set(NOTIFICATION, notification);
        set(DONATED, isDonated);

        set(TTS_VOICE, voice);
        set(TTS_PITCH, pitch);
        set(TTS_SPEECH_RATE, speechRate);
        set(TTS_VOL_ENABLE, volEnable);
        set(TTS_VOL_VAL, volVal);

        set(AUDIO_JACK, audioJack);
        set(STOP_MUSIC, playerControl);

        set(SMILES_MODE, smilesMode);

        set(MSG_TITLE, msgTitle);
        set(MSG_TEXT, msgText);

        set(RTL_SUPPORT, rtlSupport.enable);
        set(RTL_CONTEXTUAL_SUPPORT, rtlSupport.contextualSupport);
        set(RTL_LINE_MAX_SIZE, rtlSupport.maxLineSize);

        set(TEXT_CUT, textCut);

        set(STRING_REPLACER, stringReplacer);

        set(DND_ENABLE, dndTime.isEnable());
        set(DND_FROM, dndTime.getTimeFrom().toString());
        set(DND_TO, dndTime.getTimeTo().toString());

        set(AD_COUNT, adCount);

        // Each device becomes a {name, mac} object; a device whose put fails is left out.
        JSONArray payload = new JSONArray();
        for (BtDevice app : audioDevices) {
            JSONObject obj = new JSONObject();
            try {
                obj.put(BT_NAME, app.name);
                obj.put(BT_MAC, app.hw);
                payload.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        set(BT_DEVICES, payload.toString());

        // Every app is written with all seven keys, so the next load uses these stored flags
        // rather than the package-list defaults.
        payload = new JSONArray();
        for (AppInfo app : apps) {
            JSONObject obj = new JSONObject();
            try {
                obj.put(JSON_PKG, app.pkg);
                obj.put(JSON_NANE, app.name);
                obj.put(JSON_STYLE, app.style);
                obj.put(JSON_ONGOING, app.onGoing);
                obj.put(JSON_NOBIGTEXT, app.noBigText);
                obj.put(JSON_GROUP, app.groupEnabled);
                obj.put(JSON_DISPAPP, app.dispApp);
                payload.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        set(APPS, payload.toString());
        String rs = getListString(replaceCharsList);
        set(REPLACE_CHARS_LIST, rs);

        String ignS = getListString(ignoredList);
        set(IGNORING_LIST, ignS);

        String ignTS = getListString(ignoredTitList);
        set(IGNORING_T_LIST, ignTS);

        set(PP, pp);
        set(NPA, npa);

        set("ver", VER);

        // commit writes synchronously on the calling thread.
        commit();
    }


    /**
     * Case-insensitive match: ON for DISP_ON_APPS, OFF for DISP_OFF_APPS, DND for DISP_DND_APPS,
     * DEF otherwise, with the earlier list winning. pkg must be non-null.
     */
    public static int getDispApp(String pkg) {
        for (String a : DISP_ON_APPS) {
            if (a.toLowerCase().equals(pkg.toLowerCase())) return DispApp.ON;
        }
        for (String a : DISP_OFF_APPS) {
            if (a.toLowerCase().equals(pkg.toLowerCase())) return DispApp.OFF;
        }
        for (String a : DISP_DND_APPS) {
            if (a.toLowerCase().equals(pkg.toLowerCase())) return DispApp.DND;
        }
        return DispApp.DEF;
    }

    /**
     * Returns true only on a case-insensitive exact match; pkg must be non-null. isNoBigText and
     * isGroupEnabled work the same way against their own lists.
     */
    public static boolean isOnGoing(String pkg) {
        for (String a : ONGOING_APPS) {
            if (a.toLowerCase().equals(pkg.toLowerCase())) return true;
        }
        return false;
    }

    public static boolean isNoBigText(String pkg) {
        for (String a : NO_BIGTEXT_APPS) {
            if (a.toLowerCase().equals(pkg.toLowerCase())) return true;
        }
        return false;
    }

    public static boolean isGroupEnabled(String pkg) {
        for (String a : GROUP_APPS) {
            if (a.toLowerCase().equals(pkg.toLowerCase())) return true;
        }
        return false;
    }

    /**
     * The string is split on LIST_DELIMETER, which String.split treats as a regex, and each piece
     * is trimmed; empty pieces are discarded. This also drops the trailing empty piece that
     * getListString leaves.
     */
    public void setListString(String str, ArrayList<String> list) {
        list.clear();
        for (String d : str.split(LIST_DELIMETER)) {
            String temp = d.trim();
            if (!temp.isEmpty()) list.add(temp);
        }
    }

    public void setListWithFixString(String str, ArrayList<String> list) {
        list.clear();
        for (String line : str.split(LIST_DELIMETER)) {
            // a double space becomes space + figure space so a replacement with a blank survives the split
            String temp = line.replace("  ", " \u2007").trim();
            if (!temp.isEmpty()) {
                if (temp.split(" ").length == 2) {
                    list.add(temp);
                }
            }
        }
    }

    /**
     * Appends the delimiter after every item, including the last, so setListString restores the
     * same list. An empty list produces an empty string.
     */
    public String getListString(ArrayList<String> list) {
        StringBuilder out = new StringBuilder();
        for (String a : list) {
            out.append(a);
            out.append(LIST_DELIMETER);
        }
        return out.toString();
    }


    /**
     * Only stages the clear on the shared editor; nothing changes until the next save commits.
     */
    public void clear() {
        ed.clear();
    }

    private void commit() {
        ed.commit();
    }

    private void set(String key, int value) {
        ed.putInt(key, value);
    }

    private void set(String key, float value) {
        ed.putFloat(key, value);
    }

    private void set(String key, String value) {
        ed.putString(key, value);
    }

    private void set(String key, boolean value) {
        ed.putBoolean(key, value);
    }

    private boolean check(String key) {
        return pr.contains(key);
    }

    private String get(String key, String defval) {
        return pr.getString(key, defval);
    }

    private int get(String key, int defval) {
        return pr.getInt(key, defval);
    }

    private float get(String key, float defval) {
        return pr.getFloat(key, defval);
    }

    private boolean get(String key, boolean defval) {
        return pr.getBoolean(key, defval);
    }

    private String getString(String key) {
        return get(key, STRING);
    }

    private int getInt(String key) {
        return get(key, INT);
    }

    private boolean getBool(String key) {
        return get(key, BOOL);
    }


    /**
     * Ads count as disabled exactly when the donated flag is set.
     */
    public boolean isAdsDisabled() {
        return isDonated;
    }

    /**
     * Calls the full save, so any other pending field changes are written as well.
     */
    public void saveDonateState(boolean b) {
        isDonated = b;
        save();
    }

    /**
     * Maps 0.1 steps to zero-based integers: 1.0f gives 10 - 1 = 9, and 2.5f gives 24. The cast
     * truncates, so 0.25f gives 2 - 1 = 1, which valToFloat turns back into 0.2f.
     */
    public static int floatToVal(float f) {
        return (int) (f * 10) - 1;
    }

    /**
     * Inverse of floatToVal: 9 gives (9 + 1) / 10 = 1.0f.
     */
    public static float valToFloat(int val) {
        return ((float) val + 1) / 10;
    }

}
