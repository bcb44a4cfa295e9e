/*
 * Listens for posted notifications and reads aloud the ones that pass the user's settings.
 * onNotificationPosted hands each one to parseSbn, which runs it through filters in turn: service
 * on, headset, per-app rules, do-not-disturb, flags, ignore lists, duplicates and screen state. A
 * notification that passes is recorded in the static usedNotys list and sent to VoiceEngine with
 * its hash. When an ordinary notification is removed, clearUsed drops recorded entries that are no
 * longer active and stops their speech, and clearList caps the list. Settings reloads, direct
 * speech and tests arrive as in-app broadcasts on COMMAND_ACTION, and screen on/off broadcasts
 * keep the static screenOn flag current.
 */
package com.pellavio.notificationvoice.services;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.pellavio.notificationvoice.model.bt.BtDevice;
import com.pellavio.notificationvoice.model.notifications.AppInfo;
import com.pellavio.notificationvoice.model.notifications.DispApp;
import com.pellavio.notificationvoice.model.notifications.Noty;
import com.pellavio.notificationvoice.model.notifications.Style;
import com.pellavio.notificationvoice.model.notifications.UsedNoty;
import com.pellavio.notificationvoice.model.tts.VoiceItem;
import com.pellavio.notificationvoice.parts.AppNotification;
import com.pellavio.notificationvoice.parts.Prefs;
import com.pellavio.notificationvoice.util.Utils;
import com.pellavio.notificationvoice.voice.VoiceEngine;
import com.pellavio.notificationvoice.voice.VoiceInitCallback;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

public class Service extends NotificationListenerService implements VoiceInitCallback {
	public static final String CHECK_TTS = "com.pellavio.notificationvoice.TTS_CHECK";
	public static final String CHECK_ACTION = "com.pellavio.notificationvoice.SERVICE_CHECK";
	public static final String IS_BOUND = "isBound";
	public static final String TTS_DATA_OK = "ttsDataOk";
	/**
	 * Extra key under which commandReceiver reads the command name.
	 */
	public static final String COMMAND = "command";

	public static final String COMMAND_ACTION = "com.pellavio.notificationvoice.services.COMMAND";

	/**
	 * Values carried in the COMMAND extra. UPDATE and PREFS_UPDATE both reload prefs, SEND speaks
	 * the Fields extras, and TEST runs the engine test. LANG and CHECK fall to the default branch
	 * and do nothing.
	 */
	public interface Command{
		String UPDATE = "update_bt";
		String PREFS_UPDATE = "update_prefs";
		String LANG = "lang";
		String SEND = "send";
		String TEST = "test";
		String CHECK = "check";

		/**
		 * Extra keys read for a SEND command; STYLE is read with Bundle.getInt, so it is 0 when
		 * absent.
		 */
		interface Fields{
			String NAME = "name";
			String TITLE = "title";
			String STYLE = "style";
			String TEXT = "text";
		}
	}



	/**
	 * Status notification that exists only while both the notification and the service-enable
	 * settings are on; updatePrefs creates and destroys it.
	 */
	private AppNotification appNotification = null;
	/**
	 * Snapshot of the settings; each updatePrefs replaces it with a new Prefs object instead of
	 * editing it.
	 */
	private Prefs prefs;

	private KeyguardManager keyguardManager = null;
	private VoiceEngine voiceEngine;
	/**
	 * Static so that ScreenReceiver and isScreenOn share one value; it starts true, onCreate seeds
	 * it from the keyguard state, and screen broadcasts then update it.
	 */
	private static boolean screenOn = true;

	private static BroadcastReceiver screenReceiver = null;

	/**
	 * Cap that clearList keeps on usedNotys; with 53 entries, the 3 oldest are dropped.
	 */
	private static final int MAX_ITEM_LIST = 50;

	/**
	 * Notifications already spoken, in insertion order. parseSbn compares hashes against it to
	 * skip repeats, and clearUsed removes entries whose notification is gone.
	 */
	private static ArrayList<UsedNoty> usedNotys = new ArrayList<>();

	/**
	 * Scans the system's running-service list for this class name; returns false when the
	 * ActivityManager is unavailable or the list is null or empty.
	 */
	public static boolean isServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager == null) return false;
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		if (services!= null && services.size() > 0) {
			for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
				if (Service.class.getName().equals(runningServiceInfo.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sends a start intent only when the service is not already listed as running.
	 */
	public static void start(Context context) throws Exception {
		if (!isServiceRunning(context)){
			context.startService(new Intent(context, Service.class));
		}
	}

	@Override
	public void onDestroy() {
		// Releases what onCreate set up: the status notification, the screen receiver and then the
		// command receiver.
		if (appNotification != null){
			appNotification.destroy();
			appNotification = null;
		}

		unregisterScreenReceiver();

		unregisterReceiver(commandReceiver);

		super.onDestroy();
	}

	@Override
	public void onError(String error) {
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.v("Service", "Created!");
		// Prefs must exist before VoiceEngine, which takes them in its constructor; voiceEngine is
		// still null here, so updatePrefs skips setNewPrefs.
		updatePrefs();
		voiceEngine = new VoiceEngine(this, this, prefs);


		keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

		// The screen counts as on at start only when the keyguard is not restricting input.
		if (keyguardManager != null)
			screenOn = !keyguardManager.inKeyguardRestrictedInputMode();

		registerScreenReceiver();
		// Registered as not exported, so only broadcasts from this app reach commandReceiver.
		ContextCompat.registerReceiver(this, commandReceiver, new IntentFilter(COMMAND_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return Service.START_STICKY;
	}

	/**
	 * Reloads settings from storage, passes them to the engine if it exists, and creates or
	 * destroys the status notification to match them. It is synchronized with parseSbn, so a
	 * reload cannot swap prefs in the middle of a parse.
	 */
	private synchronized void updatePrefs(){
			prefs = new Prefs(this);
			if (voiceEngine != null) {
				voiceEngine.setNewPrefs(prefs);
			}

			if (prefs.notification && prefs.serviceEnable) {
				if (appNotification == null) {
					appNotification = new AppNotification(this);
				}
			} else {
				if (appNotification != null) {
					appNotification.destroy();
					appNotification = null;
				}
			}
	}

	private synchronized void testAlert() {
		voiceEngine.test();
	}

	@Override
    public IBinder onBind(Intent intent) {
		return super.onBind(intent);
    }

	@Override
	public void getVoices(List<VoiceItem> voices, VoiceItem selectedVoice) {
		// When the engine reports its voices it is handed the current prefs again; the voice list
		// itself is not used here.
		voiceEngine.setNewPrefs(prefs);
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		parseSbn(sbn);
	}


	/**
	 * Removes index 0, the oldest entry, once for each entry above MAX_ITEM_LIST.
	 */
	private synchronized void clearList(){
		if (usedNotys.size() > MAX_ITEM_LIST){
			int dif = usedNotys.size() - MAX_ITEM_LIST;
			for (int i = 0; i < dif; i++)	{
				usedNotys.remove(0);
			}
		}
	}

	/**
	 * Rebuilds a Noty for each active notification from a configured app, from the same extras
	 * parseSbn reads, so their hashes can be compared with usedNotys. Recorded entries with no
	 * active match are removed, and their speech is stopped by hash.
	 */
	private synchronized void clearUsed(){

		StatusBarNotification[] notifications;

		try {
			notifications = getActiveNotifications();
		}
		catch (Exception e){
			// If reading the active notifications fails, usedNotys is left untouched.
			return;
		}

		if (notifications == null) return;

		if (notifications.length > 0) {
			List<UsedNoty> activeNotifications = new ArrayList<>();

			for (StatusBarNotification notification : notifications) {
				String pkg = notification.getPackageName();
				boolean found = false;
				for (AppInfo appInfo : prefs.apps) {
					if (appInfo.pkg.equals(pkg)) {
						found = true;
						break;
					}
				}
				// Packages not in prefs.apps are skipped, since parseSbn never records them.
				if (!found) continue;


				Notification wNotification = notification.getNotification();
				Bundle extras = notification.getNotification().extras;
				String mtext, text, ticker, sTitle;
				ticker = Utils.toString(wNotification.tickerText, prefs);
				sTitle = Utils.toString(extras.getCharSequence(Notification.EXTRA_TITLE), prefs);
				if (sTitle == null) sTitle = "";
				text = Utils.toString(extras.getCharSequence(Notification.EXTRA_TEXT), prefs);
				if (text == null) text = "";
				mtext = null;
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					mtext = Utils.toString(extras.getCharSequence(Notification.EXTRA_BIG_TEXT), prefs);
				}
				String conversationTitle = "";
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					conversationTitle = Utils.toString(extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE), prefs);

					if (conversationTitle == null) conversationTitle = "";

				}
				Noty wNoty = new Noty(pkg, "", sTitle, text, mtext, ticker, conversationTitle, 0, wNotification.when, prefs);
				activeNotifications.add(new UsedNoty(wNoty));
			}

			// An explicit iterator lets entries be removed while the list is being walked.
			for (Iterator<UsedNoty> iterator = usedNotys.iterator();
					 iterator.hasNext(); ) {
				UsedNoty usedNoty = iterator.next();

				String hash = usedNoty.getHash();
				boolean found = false;
				for (UsedNoty active : activeNotifications){
					if (hash.equals(active.getHash())) {
						found = true;
						break;
					}
				}

				if (!found) {
					iterator.remove();
					voiceEngine.stopSpeak(hash);
				}
			}
		}

		Log.d("Used", Integer.toString(usedNotys.size()));

	}

	/**
	 * Runs the filters in order and returns at the first one that rejects, logging the reason
	 * under ParseCancel. Only a notification that passes all of them is recorded and spoken.
	 */
	private synchronized void parseSbn(StatusBarNotification sbn) {




		if (!prefs.serviceEnable){
			Log.d("ParseCancel", "by service disable");
			return;
		}

		// With the headset-only setting on, a notification is dropped unless isHeadsetPlugged
		// finds a matching output.
		if (prefs.headsetPlugged) {
			if (!isHeadsetPlugged()) {
				Log.d("ParseCancel", "by headset not plugged");
				return;
			}
		}

		Notification wNotification = sbn.getNotification();
		// Pinned means both the ongoing and the foreground-service flags are set; pinned
		// notifications skip the screen check further down.
		boolean isPinned = (Utils.isFlag(wNotification.flags, Notification.FLAG_ONGOING_EVENT) && Utils.isFlag(wNotification.flags, Notification.FLAG_FOREGROUND_SERVICE));

		boolean isParse = false;
		String pkg = sbn.getPackageName();
		int appstyle = Style.DEFAULT;
		boolean ongoing = false;
		boolean noBigText = false;
		boolean forGroup = false;
		int appdisp = DispApp.DEF;

		// The first matching AppInfo supplies the per-app overrides; an app missing from
		// prefs.apps is never spoken.
		for (AppInfo appInfo : prefs.apps) {
			if (appInfo.pkg.equals(pkg)) {
				appstyle = appInfo.style;
				ongoing = appInfo.onGoing;
				noBigText = appInfo.noBigText;
				forGroup = appInfo.groupEnabled;
				appdisp = appInfo.dispApp;
				isParse = true;
				break;
			}
		}

		if (!isParse) {
			Log.d("ParseCancel", "by not found");
			return;
		}

		// Only an app whose dispApp is DND is spoken during do-not-disturb time.
		if (prefs.dndTime.isDND() && appdisp != DispApp.DND) {
			Log.d("ParseCancel", "by dnd");
			return;
		}

		if (Utils.equals(pkg, Prefs.INGORING_APPS)) {
			Log.d("ParseCancel", "by ignored");
			return;
		}

		// Group summaries are dropped unless they are ongoing or the app has groupEnabled set.
		if (Utils.isFlag(wNotification.flags, Notification.FLAG_GROUP_SUMMARY) && !Utils.isFlag(wNotification.flags, Notification.FLAG_ONGOING_EVENT) && !forGroup) {
			Log.d("ParseCancel", "by FLAG_GROUP_SUMMARY");
			return;
		}


		boolean localWorkaround = false;

		for (String str : Prefs.LOCAL_WORKAROUND_APPS) {
			if (str.equals(pkg)) {
				localWorkaround = true;
				break;
			}
		}

		// Accepts a notification that has none of the ongoing, foreground and local-only flags;
		// any notification when the app's onGoing option is set; or a local-only one from a
		// package in LOCAL_WORKAROUND_APPS. For example, a local-only notification from an
		// unlisted app with onGoing off is rejected.
		if ((!Utils.isFlag(wNotification.flags, Notification.FLAG_ONGOING_EVENT) && !Utils.isFlag(wNotification.flags, Notification.FLAG_FOREGROUND_SERVICE) && !Utils.isFlag(wNotification.flags, Notification.FLAG_LOCAL_ONLY)) ||
				ongoing || (localWorkaround && Utils.isFlag(wNotification.flags, Notification.FLAG_LOCAL_ONLY))) {
			int style;
			// The per-app style wins; Style.DEFAULT falls back to the global prefs.style.
			if (appstyle != Style.DEFAULT) {
				style = appstyle;
			} else {
				style = prefs.style;
			}

			String appName = Utils.getAppName(this, pkg);

			if ("com.facebook.orca".equals(pkg)) {
				if (sbn.getId() == 10012) {
					if ("Messenger".equals(appName)) {
						if (wNotification.tickerText == null) {
							Log.d("ParseCancel", "by fb weired");
							return;
						}
					}
				}
			}


			Bundle extras = sbn.getNotification().extras;

			String mtext;
			String text;
			String ticker;
			String sTitle;
			ticker = Utils.toString(wNotification.tickerText, prefs);
			sTitle = Utils.toString(extras.getCharSequence(Notification.EXTRA_TITLE), prefs);
			if (sTitle == null) sTitle = "";
			text = Utils.toString(extras.getCharSequence(Notification.EXTRA_TEXT), prefs);
			mtext = null;
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (!noBigText) {
					mtext = Utils.toString(extras.getCharSequence(Notification.EXTRA_BIG_TEXT), prefs);
				}
			}

			// Spoken text falls back in order from EXTRA_TEXT to big text to ticker; with empty
			// text and a non-empty big text, the big text is spoken.
			if ((text == null || text.isEmpty()) && (mtext != null && !mtext.isEmpty())) text = mtext;
			if ((text == null || text.isEmpty()) && (ticker != null && !ticker.isEmpty())) text = ticker;

			if (text != null && !text.isEmpty()) {

				String conversationTitle = "";
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					conversationTitle = Utils.toString(extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE), prefs);

					if (conversationTitle == null) conversationTitle = "";

				}

				// Case-insensitive substring match, so an entry "otp" drops any text containing
				// "OTP". Empty entries are skipped because every string contains the empty string.
				for (String mapelem : prefs.ignoredList) {

					if (!mapelem.isEmpty()) {

						if (text.toLowerCase().contains(mapelem.toLowerCase())) {
							Log.d("ParseCancel", "by text ignored");
							return;
						}
					}
				}

				// Same match against the title; the title was already set to "" when missing.
				for (String mapelem : prefs.ignoredTitList) {

					if (!mapelem.isEmpty()) {

						if (sTitle != null && sTitle.toLowerCase().contains(mapelem.toLowerCase())) {
							Log.d("ParseCancel", "by title ignored");
							return;
						}
					}
				}

				Noty noty = new Noty(pkg, appName, sTitle, text, mtext, ticker, conversationTitle, style, wNotification.when, prefs);

				// If usedNotys changes during this scan, the notification is dropped just like a
				// duplicate.
				try {
					for (UsedNoty tmp : usedNotys) {
						if (tmp.getHash().equals(noty.getHash())) {
							Log.d("ParseCancel", "by dublication");
							return;
						}
					}
				}catch (ConcurrentModificationException e){
					e.printStackTrace();
					Log.d("ParseCancel", "by dublication exception");
					return;
				}


				// Apps with dispApp ON are never blocked by the screen. Apps with dispApp OFF are
				// checked even when notScreenOn is off.
				if (!isPinned) {
					// Example: with notScreenOn on, dispApp DEF and the screen lit and unlocked,
					// the notification is dropped. With the keyguard showing it is spoken, because
					// isScreenOn counts a locked screen as off.
					if (prefs.notScreenOn || appdisp == DispApp.OFF) {
						if (isScreenOn() && appdisp != DispApp.ON) {
							Log.d("ParseCancel", "by screen");
							return;
						}
					}
				}

				Utils.debugNotificationFlags("NOTIFICATION_TAG", wNotification.flags);

				Log.d("NOTIFICATION_TAG", noty.toString());

				// Recorded before speaking, so a repost with the same hash is caught by the
				// duplicate check.
				UsedNoty usedNoty = new UsedNoty(noty);
				usedNotys.add(usedNoty);

				if (voiceEngine != null)
					voiceEngine.speak(noty.toSpeech(), noty.getHash());

			} else {
				Log.d("ParseCancel", "by text empty");
			}
		} else {
			Log.d("ParseCancel", "by flags ongoing, foreground ana local");

		}

	}

	/**
	 * Returns true only when the screen is lit and no keyguard is showing; a lit but locked screen
	 * counts as off.
	 */
	private boolean isScreenOn(){

		boolean locked = false;
		if (keyguardManager != null) {
			locked = keyguardManager.inKeyguardRestrictedInputMode();
		}

		Log.d("SCREEN","on: " + Boolean.toString(screenOn) + ", lock: " + Boolean.toString(locked));

		if (screenOn && locked) return false;

		return screenOn;
	}


	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		if (sbn==null) return;
		Notification wNotification = sbn.getNotification();
		// Only the removal of an ordinary notification (not ongoing, local-only or foreground)
		// triggers pruning: first the stale entries go, then the remainder is trimmed to the cap.
		if (!Utils.isFlag(wNotification.flags, Notification.FLAG_ONGOING_EVENT) && !Utils.isFlag(wNotification.flags, Notification.FLAG_LOCAL_ONLY) && !Utils.isFlag(wNotification.flags, Notification.FLAG_FOREGROUND_SERVICE)){
			clearUsed();
			clearList();
		}
	}


	/**
	 * Sets the shared screenOn flag from screen on/off broadcasts and ignores any other action.
	 */
	private class ScreenReceiver extends BroadcastReceiver {



		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if(action==null)return;
			switch (action) {
				case Intent.ACTION_SCREEN_OFF:
					screenOn = false;
					break;
				case Intent.ACTION_SCREEN_ON:
					screenOn = true;
					break;
			}
		}
	}

	private void registerScreenReceiver() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// The instance is kept so that unregisterScreenReceiver removes the same object; a failed
		// registration is only logged, and screenOn then keeps its starting value.
		screenReceiver = new ScreenReceiver();
		try {
			registerReceiver(screenReceiver, filter);
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	private void unregisterScreenReceiver() {
		try {
			// Errors, such as the receiver never having been registered, are logged and ignored.
			unregisterReceiver(screenReceiver);
		}
		catch (Exception e){
			e.printStackTrace();
		}

	}

	// handles commands broadcast to COMMAND_ACTION

	private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts with no action, no extras or no COMMAND string are ignored.
			if (intent.getAction()==null) return;
			if (intent.getExtras() ==null) return;

			String command = intent.getExtras().getString(COMMAND);
			if (command == null) return;

			Log.d("COMMAMD", command);

			switch (command) {
				case Command.UPDATE:
				case Command.PREFS_UPDATE :
					updatePrefs();
					break;

				case Command.SEND :
					// Each field goes through Utils.toString with the current prefs before the
					// Noty is built. The result is spoken directly, without any of the parseSbn
					// filters and without being added to usedNotys.
					String name = Utils.toString(intent.getExtras().getString(Command.Fields.NAME), prefs);
					String title = Utils.toString(intent.getExtras().getString(Command.Fields.TITLE), prefs);
					String text = Utils.toString(intent.getExtras().getString(Command.Fields.TEXT), prefs);
					int style = intent.getExtras().getInt(Command.Fields.STYLE);

					Noty noty = new Noty(name, title, text, null, style, prefs);

					voiceEngine.speak(noty.toSpeech(),noty.getHash());

					break;

				case Command.TEST:
					testAlert();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * On API 23 and later it checks the output devices. A wired headset always counts, and wired
	 * headphones count only when audioJack is set. A Bluetooth A2DP or SCO device counts only when
	 * its product name equals the name of an entry in prefs.audioDevices. Older versions fall back
	 * to isWiredHeadsetOn.
	 */
	public	boolean isHeadsetPlugged(){

		if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M) {

			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

			for (AudioDeviceInfo deviceInfo : audioDevices) {
				if ((prefs.audioJack && deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
						|| deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
					return true;
				} else if (
								deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
										|| deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
				) {
					String name = deviceInfo.getProductName().toString();

					for (BtDevice device : prefs.audioDevices) {
						if (device.name.equals(name)) {
							return true;
						}
					}
				}
			}
		} else {
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			if (audioManager.isWiredHeadsetOn()) {
				return true;
			}
		}

		return false;
	}
}
