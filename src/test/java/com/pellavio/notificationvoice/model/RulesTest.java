/*
 * Robolectric supplies the app context while each test builds its own Prefs from it. The tests
 * cover how Noty builds a spoken line from sender, title, text and style, how Time reads "h:mm"
 * strings, how Utils.toString applies emoji mode and replacement rules, and how Prefs writes lists
 * and app entries and reads them back.
 */
package com.pellavio.notificationvoice.model;

import com.pellavio.notificationvoice.model.dnd.Time;
import com.pellavio.notificationvoice.model.notifications.AppInfo;
import com.pellavio.notificationvoice.model.notifications.Noty;
import com.pellavio.notificationvoice.model.notifications.Style;
import com.pellavio.notificationvoice.parts.Prefs;
import com.pellavio.notificationvoice.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.pellavio.notificationvoice.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The rules under the jobs: how a notification becomes a spoken line, and how settings are read.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void notyMergesSenderBigTextAndStyle() {
        Prefs prefs = new Prefs(app());
        Noty chat = new Noty("pkg", "Chat", "Group: Bob", "hi", null, "", "", Style.STYLE_1, 1, prefs);
        // The title "Group: Bob" is split at ": ", so "Group" is spoken as the heading and "Bob"
        // goes before the text.
        assertEquals("Group.   Bob: hi", chat.toSpeech());
        Noty big = new Noty("Mail", "Ann", "Short", "Short and the rest", Style.STYLE_6, prefs);
        // With STYLE_6 the line starts with the bare separator and speaks the big text in place of
        // the short text.
        assertEquals(".   Short and the rest", big.toSpeech());
        // With DEFAULT style and no big text, only the separator is expected and the text "x" is
        // not spoken.
        assertEquals(".   ", new Noty("Mail", "Ann", "x", null, Style.DEFAULT, prefs).toSpeech());
        // With rtlSupport on, the title is not split, so all of "Group: Bob" stays as the heading.
        prefs.rtlSupport.enable = true;
        assertEquals("Group: Bob.   hi", new Noty("pkg", "Chat", "Group: Bob", "hi", null, "", "", Style.STYLE_1, 1, prefs).toSpeech());
        prefs.rtlSupport.enable = false;
        // Twenty "é" letters take 40 bytes and are expected cut to 15 letters, or 30 bytes. That
        // is the same limit that cuts 40 "t"s to 30 in ServiceTest.
        prefs.textCut = true;
        // a title of two-byte letters is cut on a whole letter
        assertEquals("é".repeat(15) + ".   ", new Noty("Mail", "é".repeat(20), "", null, Style.STYLE_5, prefs).toSpeech());
    }

    @Test
    public void timeParsing() {
        // The hours and minutes are read as hours times 100 plus minutes, so 8:05 gives 805.
        assertEquals(805, new Time("8:05").toInt());
        // A dot is not read as a separator, so the result is "0:00" and no exception is thrown.
        // Non-numeric parts, as on the next line, do throw.
        assertEquals("0:00", new Time("8.05").toString());
        assertThrows(NumberFormatException.class, () -> new Time("a:b"));
    }

    @Test
    public void spokenTextByEmojiModeAndRules() {
        Prefs prefs = new Prefs(app());
        // Null input comes back as null, not as an empty string.
        assertNull(Utils.toString(null, prefs));
        prefs.smilesMode = Prefs.SmilesMode.REMOVE;
        // REMOVE drops both surrogate pairs and keeps the space before them.
        assertEquals("ok ", Utils.toString("ok \uD83D\uDC4D\uD83C\uDFFD", prefs));
        prefs.smilesMode = Prefs.SmilesMode.DEFAULT;
        assertEquals("ok \uD83D\uDC4D", Utils.toString("ok \uD83D\uDC4D", prefs));
        prefs.stringReplacer = true;
        // Each rule line is a pattern, one space, then the replacement. "_  " maps "_" to one
        // space and "# number" maps "#" to "number". "bad rule here" is not kept, which leaves two
        // rules.
        prefs.setListWithFixString("_  \nbad rule here\n# number", prefs.replaceCharsList);
        assertEquals(2, prefs.replaceCharsList.size());
        // Trace: "a_b" becomes "a b" and "#1" becomes "number1".
        assertEquals("a b number1", Utils.toString("a_b #1", prefs));
        // An unknown package falls back to the package name itself.
        assertEquals("com.example.none", Utils.getAppName(app(), "com.example.none"));
    }

    @Test
    public void storedSettingsReadBack() {
        Prefs prefs = new Prefs(app());
        // Of the two entries saved, only the mail entry is expected after loading.
        prefs.apps.add(new AppInfo("com.android.systemui", "System", 1, false, false, false, 0));
        prefs.apps.add(new AppInfo("com.example.mail", "Mail", 2, true, false, false, 3));
        // Lines are trimmed and blank lines skipped: " spam \n\n ads" loads as ["spam", "ads"].
        prefs.setListString(" spam \n\n ads", prefs.ignoredList);
        prefs.stringReplacer = true;
        prefs.save();
        Prefs loaded = new Prefs(app());
        assertEquals(1, loaded.apps.size());
        assertEquals("com.example.mail", loaded.apps.get(0).pkg);
        assertEquals(Arrays.asList("spam", "ads"), loaded.ignoredList);
        assertTrue(loaded.stringReplacer);
        // These are two fixed points of the mapping: value 9 is 1.0f and value 0 is 0.1f.
        assertEquals(9, Prefs.floatToVal(1.0f));
        assertEquals(0.1f, Prefs.valToFloat(0), 0.0001f);
    }
}
