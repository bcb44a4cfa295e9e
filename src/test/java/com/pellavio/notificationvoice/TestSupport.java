package com.pellavio.notificationvoice;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import com.pellavio.notificationvoice.model.notifications.AppInfo;
import com.pellavio.notificationvoice.model.notifications.DispApp;
import com.pellavio.notificationvoice.parts.Prefs;
import com.pellavio.notificationvoice.services.Service;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests: apps installed in Robolectric's package manager, the Service created
 * as Android creates it with its TTS engine ready, and notifications posted to it.
 */
public class TestSupport {
    public static final String MAIL = "com.example.mail";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * An installed app with a launcher activity and the given label.
     */
    public static void install(String pkg, String label) {
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = pkg;
        appInfo.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = appInfo;
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /**
     * Mail chosen with default settings; the headset and screen checks switched off.
     */
    public static Prefs chooseMail() {
        install(MAIL, "Mail");
        Prefs prefs = new Prefs(app());
        prefs.headsetPlugged = false;
        prefs.notScreenOn = false;
        prefs.apps.add(new AppInfo(MAIL, "Mail", -1, false, false, false, DispApp.DEF));
        prefs.save();
        return prefs;
    }

    /**
     * The TTS engine of a Service created as Android creates it, its init answered; the Service is
     * the engine's context.
     */
    public static ShadowTextToSpeech startService() {
        Robolectric.buildService(Service.class).create();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    public static StatusBarNotification sbn(String pkg, String title, String text, int flags, long when) {
        Notification notification = new Notification();
        notification.extras.putString(Notification.EXTRA_TITLE, title);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        notification.flags = flags;
        notification.when = when;
        return new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, notification, Process.myUserHandle(), null, when);
    }

    public static void command(String command) {
        app().sendBroadcast(new Intent(Service.COMMAND_ACTION).putExtra(Service.COMMAND, command).setPackage(app().getPackageName()));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
