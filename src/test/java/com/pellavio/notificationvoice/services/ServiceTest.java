/*
 * Runs the notification listener Service end to end. Each test saves prefs, starts the service and
 * posts StatusBarNotification objects, then reads the last spoken text from a TextToSpeech shadow.
 * That shadow reports speaking until it is stopped and withholds onDone for flushed utterances. A
 * change to settings reaches a running service only after a save and then the PREFS_UPDATE
 * command. Notifications take their post time from the shared when counter, so no two built ones
 * share a time.
 */
package com.pellavio.notificationvoice.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.SpannableString;
import android.view.KeyEvent;

import com.pellavio.notificationvoice.R;

import com.pellavio.notificationvoice.model.dnd.DNDTime;
import com.pellavio.notificationvoice.model.notifications.DispApp;
import com.pellavio.notificationvoice.model.notifications.Style;
import com.pellavio.notificationvoice.parts.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import static com.pellavio.notificationvoice.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceTest.ShadowSpeakingTts.class)
public class ServiceTest {

    /**
     * Robolectric's engine never reports itself speaking; this one does until it is stopped. Like
     * a real engine, it reports no onDone for an utterance that QUEUE_FLUSH drops.
     */
    @Implements(TextToSpeech.class)
    public static class ShadowSpeakingTts extends ShadowTextToSpeech {
        /**
         * Every id ever passed to speak, including ids already flushed.
         */
        private final Set<String> ids = new HashSet<>();
        /**
         * Ids that were queued when a QUEUE_FLUSH speak arrived. This set is never cleared.
         */
        private final Set<String> flushed = new HashSet<>();

        @Implementation
        protected boolean isSpeaking() {
            return !isStopped();
        }

        @Implementation
        protected int speak(CharSequence text, int queueMode, Bundle params, String id) {
            // The flush is recorded before the new id is added, so the flushing utterance itself
            // still gets its onDone.
            if (queueMode == TextToSpeech.QUEUE_FLUSH) flushed.addAll(ids);
            ids.add(id);
            // The call still goes to the parent, which records the text for getLastSpokenText.
            return super.speak(text, queueMode, params, id);
        }

        @Override
        public UtteranceProgressListener getUtteranceProgressListener() {
            // This is the listener the service set. When none is set, null is passed through
            // unwrapped.
            UtteranceProgressListener engine = super.getUtteranceProgressListener();
            return engine == null ? null : new UtteranceProgressListener() {
                public void onStart(String id) {
                    engine.onStart(id);
                }

                public void onDone(String id) {
                    // Because flushed ids are never removed, a later utterance reusing a flushed
                    // id would also get no onDone.
                    if (!flushed.contains(id)) engine.onDone(id);
                }

                public void onError(String id) {
                    engine.onError(id);
                }
            };
        }
    }

    /**
     * This counter is static, so it keeps climbing across tests and across the styledTitle helper.
     * It is never reset.
     */
    private static long when = 1000;
    private Prefs prefs;

    @Before
    public void setUp() {
        // The assertions expect MAIL to be spoken with the label "Mail", starting from these
        // prefs.
        prefs = chooseMail();
    }

    private ShadowTextToSpeech start(Consumer<Prefs> change) {
        // The change is saved before the service starts, so it is read at startup without a
        // PREFS_UPDATE.
        change.accept(prefs);
        prefs.save();
        return startService();
    }

    private String post(ShadowTextToSpeech tts, StatusBarNotification sbn) {
        // Clearing first makes a null result mean that this post spoke nothing, rather than
        // leaving earlier text in place.
        tts.clearLastSpokenText();
        ((Service) tts.getContext()).onNotificationPosted(sbn);
        idle();
        return tts.getLastSpokenText();
    }

    private String post(ShadowTextToSpeech tts, String pkg, String title, String text, int flags) {
        return post(tts, sbn(pkg, title, text, flags, when++));
    }

    @Test
    public void chosenAppIsSpokenInItsStyleWithItsLabel() {
        ShadowTextToSpeech tts = start(p -> p.style = Style.STYLE_2);
        // STYLE_2 speaks the app label, the title and the text, each followed by a period and
        // three spaces except the last.
        assertEquals("Mail.   Bob.   Lunch at noon", post(tts, MAIL, "Bob", "Lunch at noon", 0));
        // A title given as SpannableString gives the same line as a plain string.
        assertEquals("Mail.   Ann.   Lunch at one", post(tts, styledTitle("Ann", "Lunch at one")));
        install("com.example.chat", "Chat");
        // An installed app that was not chosen stays silent.
        assertNull(post(tts, "com.example.chat", "Bob", "Lunch at noon", 0));
    }

    @Test
    public void emojiAndReplacementRulesChangeWhatIsSpoken() {
        ShadowTextToSpeech tts = start(p -> {
            p.style = Style.STYLE_6;
            p.smilesMode = Prefs.SmilesMode.TEXT;
            p.stringReplacer = true;
            p.setListWithFixString("& and", p.replaceCharsList);
        });
        // The rule "& and" turns "&" into "and", and TEXT mode speaks the emoji as the word
        // "Emoji".
        assertEquals(".   Tom and Jerry  Emoji ", post(tts, MAIL, "Bob", "Tom & Jerry \uD83D\uDE00", 0));
    }

    @Test
    public void sameNotificationIsSpokenOnceAndItsRemovalStopsIt() {
        ShadowTextToSpeech tts = start(p -> {});
        StatusBarNotification first = sbn(MAIL, "Bob", "Hi", 0, when++);
        assertEquals("Mail.   Bob.   Hi", post(tts, first));
        // Posting the very same notification again speaks nothing.
        assertNull(post(tts, first));

        // the second one starts speaking; the first, spoken earlier, is removed: no cut-off
        Service service = (Service) tts.getContext();
        StatusBarNotification second = styledTitle("Ann", "Long story");
        service.onNotificationPosted(second);
        // The queue is not drained with idle(); two tasks are run one at a time.
        shadowOf(service.getMainLooper()).runOneTask();
        shadowOf(service.getMainLooper()).runOneTask();
        StatusBarNotification other = sbn(MAIL, "Other", "Still there", 0, when++);
        shadowOf((NotificationListenerService) service).addActiveNotification(other);
        shadowOf((NotificationListenerService) service).addActiveNotification(second);
        // After the removal, "other" and "second" are active, and "first" is not the one speaking.
        service.onNotificationRemoved(first);
        assertFalse(tts.isStopped());

        // the one speaking is removed: its speech stops
        service.cancelAllNotifications();
        shadowOf((NotificationListenerService) service).addActiveNotification(other);
        service.onNotificationRemoved(second);
        assertTrue(tts.isStopped());
    }

    /**
     * Messaging apps post their title as styled text.
     */
    private static StatusBarNotification styledTitle(String title, String text) {
        // The plain title is left null here, then EXTRA_TITLE is set to the styled version.
        StatusBarNotification sbn = sbn(MAIL, null, text, 0, when++);
        sbn.getNotification().extras.putCharSequence(Notification.EXTRA_TITLE, new SpannableString(title));
        return sbn;
    }

    @Test
    public void notificationWithoutTitleIsSpokenWithAnEmptyTitle() {
        ShadowTextToSpeech tts = start(p -> p.style = Style.STYLE_2);
        // A null title leaves an empty slot between two separators.
        assertEquals("Mail.   .   Untitled text", post(tts, MAIL, null, "Untitled text", 0));
    }

    @Test
    public void removalWithUntitledOrTextlessNotificationActiveKeepsServiceRunning() {
        ShadowTextToSpeech tts = start(p -> {});
        StatusBarNotification first = sbn(MAIL, "Bob", "Hi", 0, when++);
        assertEquals("Mail.   Bob.   Hi", post(tts, first));
        Service service = (Service) tts.getContext();
        shadowOf((NotificationListenerService) service).addActiveNotification(sbn(MAIL, null, "No title", 0, when++));
        shadowOf((NotificationListenerService) service).addActiveNotification(sbn(MAIL, "No text", null, 0, when++));
        // Active notifications with a null title or a null text are present during this removal,
        // and the next post must still be spoken.
        service.onNotificationRemoved(first);
        assertEquals("Mail.   Ann.   Next", post(tts, MAIL, "Ann", "Next", 0));
    }

    @Test
    public void filtersKeepNotificationsSilent() {
        ShadowTextToSpeech tts = start(p -> {});
        assertSilent(tts, p -> p.serviceEnable = false, 0);
        assertSilent(tts, p -> p.setListString("spam", p.ignoredList), 0);
        assertSilent(tts, p -> p.setListString("bob", p.ignoredTitList), 0);
        assertSilent(tts, p -> p.notScreenOn = true, 0);
        // A group summary is silent with the settings unchanged.
        assertSilent(tts, p -> {}, Notification.FLAG_GROUP_SUMMARY);
        // Ongoing notifications are silent as well.
        assertSilent(tts, p -> {}, Notification.FLAG_ONGOING_EVENT);
        // The window from 0:00 to 23:59 covers the test clock.
        assertSilent(tts, p -> p.dndTime = new DNDTime(true, "0:00", "23:59"), 0);
        // an app allowed in do-not-disturb time still speaks
        prefs.apps.get(0).dispApp = DispApp.DND;
        prefs.save();
        command(Service.Command.PREFS_UPDATE);
        assertEquals("Mail.   Bob.   Buy spam", post(tts, MAIL, "Bob", "Buy spam", 0));
    }

    /**
     * Spoken before the change, silent after it; prefs then go back to how the test set them up.
     */
    private void assertSilent(ShadowTextToSpeech tts, Consumer<Prefs> change, int flags) {
        // Saving the field prefs first puts each check back in the setup state, whatever the last
        // call changed.
        prefs.save();
        command(Service.Command.PREFS_UPDATE);
        assertEquals("Mail.   Bob.   Buy spam", post(tts, MAIL, "Bob", "Buy spam", 0));
        // The change goes to a fresh copy loaded from storage, so the field prefs stay as set up.
        Prefs changed = new Prefs(app());
        change.accept(changed);
        changed.save();
        command(Service.Command.PREFS_UPDATE);
        // The flags apply only to this post. The post before the change always uses 0.
        assertNull(post(tts, MAIL, "Bob", "Buy spam", flags));
    }

    @Test
    public void statusNotificationFollowsItsSwitch() {
        start(p -> p.notification = true);
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        command(Service.Command.PREFS_UPDATE);
        // One notification is shown, and the next line checks that it is ongoing.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertTrue((shadowOf(manager).getAllNotifications().get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        prefs.notification = false;
        prefs.save();
        command(Service.Command.PREFS_UPDATE);
        // Turning the switch off and sending an update removes the notification.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void textCutShortensLongNotifications() {
        String title = "t".repeat(40);
        String text = "x".repeat(300);
        ShadowTextToSpeech tts = start(p -> p.style = Style.STYLE_1);
        assertEquals(title + ".   " + text, post(tts, MAIL, title, text, 0));
        prefs.textCut = true;
        prefs.save();
        command(Service.Command.PREFS_UPDATE);
        // A 40-letter title is cut to 30 and 300 letters of text to 240.
        assertEquals("t".repeat(30) + ".   " + "x".repeat(240), post(tts, MAIL, title, text, 0));
    }

    @Test
    public void playerControlSwitchDecidesWhetherMusicIsPaused() {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Music is active in both halves of the test, so only the switch differs between them.
        shadowOf(audio).setIsMusicActive(true);
        ShadowTextToSpeech tts = start(p -> p.playerControl = false);
        post(tts, MAIL, "Bob", "Hi", 0);
        assertTrue(shadowOf(audio).getDispatchedMediaKeyEvents().isEmpty());
        prefs.playerControl = true;
        prefs.save();
        command(Service.Command.PREFS_UPDATE);
        post(tts, MAIL, "Bob", "Hi", 0);
        // A single spoken post with the switch on sends two media key events.
        assertEquals(2, shadowOf(audio).getDispatchedMediaKeyEvents().size());
    }

    @Test
    public void testMessageOverANotificationRestoresMusicAndVolume() {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setIsMusicActive(true);
        // The music volume starts at 10 so that it can be checked after the speech lowers it to
        // volVal 3.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        ShadowTextToSpeech tts = start(p -> {
            p.volEnable = true;
            p.volVal = 3;
        });
        Service service = (Service) tts.getContext();
        service.onNotificationPosted(sbn(MAIL, "Bob", "Long story", 0, when++));
        // One task is run so that the notification is speaking when TEST arrives.
        shadowOf(service.getMainLooper()).runOneTask();
        // the test message flushes the notification as it starts
        command(Service.Command.TEST);
        assertEquals(app().getString(R.string.test_msg), tts.getLastSpokenText());
        // The shadow gives no onDone for the flushed notification, but the volume is still back at
        // 10.
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        List<KeyEvent> keys = shadowOf(audio).getDispatchedMediaKeyEvents();
        // The last media key sent is PLAY, so the music is restored too.
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, keys.get(keys.size() - 1).getKeyCode());
    }
}
