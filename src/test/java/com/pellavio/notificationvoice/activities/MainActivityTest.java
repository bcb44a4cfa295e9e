package com.pellavio.notificationvoice.activities;

import android.Manifest;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.pellavio.notificationvoice.R;
import com.pellavio.notificationvoice.parts.Prefs;
import com.pellavio.notificationvoice.services.Service;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import billing.Billing;

import static com.pellavio.notificationvoice.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void okLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @After
    public void tearDown() {
        Billing.setPaidForTest(false);
    }

    @Test
    public void opensWithStoredSettingsAndHelpNotice() {
        Prefs prefs = new Prefs(app());
        prefs.serviceEnable = false;
        prefs.textCut = true;
        prefs.save();
        MainActivity activity = start();
        assertFalse(((Switch) activity.findViewById(R.id.switch_service)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.switch_textcut)).isChecked());
        View notice = activity.findViewById(R.id.noty_block);
        assertEquals(View.VISIBLE, notice.getVisibility());
        activity.findViewById(R.id.noty_close).performClick();
        assertEquals(View.GONE, notice.getVisibility());

        activity = start();
        notice = activity.findViewById(R.id.noty_block);
        assertEquals(View.GONE, notice.getVisibility());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_help));
        assertEquals(View.VISIBLE, notice.getVisibility());
    }

    @Test
    public void buttonsAndMenuOpenTheOtherScreens() {
        MainActivity activity = start();
        activity.findViewById(R.id.test).performClick();
        assertEquals(SendTextActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.list_btn).performClick();
        assertEquals(AppsListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.findViewById(R.id.test).performLongClick());
        List<ShadowLog.LogItem> checks = ShadowLog.getLogsForTag("Tests");
        assertFalse(checks.isEmpty());
        for (ShadowLog.LogItem check : checks) assertTrue(check.msg, check.msg.endsWith(": ok"));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_privacy));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void serviceSwitchReachesTheService() {
        chooseMail();
        ShadowTextToSpeech tts = startService();
        Service service = (Service) tts.getContext();
        MainActivity activity = start();
        service.onNotificationPosted(sbn(MAIL, "Bob", "Hi", 0, 1));
        idle();
        assertEquals("Mail.   Bob.   Hi", tts.getLastSpokenText());

        activity.findViewById(R.id.switch_service).performClick();
        idle();
        tts.clearLastSpokenText();
        service.onNotificationPosted(sbn(MAIL, "Bob", "Hi again", 0, 2));
        idle();
        assertNull(tts.getLastSpokenText());
        assertFalse(new Prefs(app()).serviceEnable);
    }

    @Test
    public void ttsCheckShowsVoicesOrTheInstallButton() {
        ShadowTextToSpeech serviceTts = startService();
        for (String name : new String[]{"en-a#female", "en-b#male"}) {
            ShadowTextToSpeech.addVoice(new Voice(name, Locale.getDefault(), Voice.QUALITY_NORMAL,
                    Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        }
        MainActivity activity = start();
        ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        shadowOf(activity).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.voice_wrp).getVisibility());
        Spinner voices = activity.findViewById(R.id.spinner_voices);
        assertEquals(2, voices.getCount());

        voices.setSelection(1);
        idle();
        assertEquals("en-b#male", new Prefs(app()).voice);
        assertEquals(app().getString(R.string.test_msg), serviceTts.getLastSpokenText());

        activity.findViewById(R.id.tts_refresh).performClick();
        check = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tts_install_btn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tts_wrp).getVisibility());
    }

    @Test
    public void dndPickersStoreTheChosenTimes() {
        MainActivity activity = start();
        activity.findViewById(R.id.dnd_from_btn).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(23, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.dnd_to_btn).performClick();
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("23:15", text(activity, R.id.dnd_from_btn));
        assertEquals("6:05", text(activity, R.id.dnd_to_btn));
        Prefs prefs = new Prefs(app());
        assertEquals("23:15", prefs.dndTime.getTimeFrom().toString());
        assertEquals("6:05", prefs.dndTime.getTimeTo().toString());
    }

    @Test
    public void bluetoothDialogListsAudioDevicesAndStoresTheChecked() {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(headset).setName("Headset");
        shadowOf(headset).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE));
        BluetoothDevice phone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(phone).setName("Phone");
        shadowOf(phone).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.PHONE_SMART));
        BluetoothDevice unnamed = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77");
        shadowOf(unnamed).setName("");
        shadowOf(unnamed).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES));
        BluetoothDevice nameless = ShadowBluetoothDevice.newInstance("00:11:22:33:44:88");
        shadowOf(nameless).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(headset, phone, unnamed, nameless)));

        MainActivity activity = start();
        activity.findViewById(R.id.bt_fltr_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, dialog.getListView().getAdapter().getCount());
        assertEquals("Headset", dialog.getListView().getAdapter().getItem(0).toString());
        shadowOf(dialog.getListView()).performItemClick(0);
        okLatestDialog();
        assertEquals("00:11:22:33:44:55", new Prefs(app()).audioDevices.get(0).hw);
        assertEquals("Headset", text(activity, R.id.bt_device_list));
    }

    @Test
    public void ignoreAndReplacementDialogsStoreWhatOkSubmits() {
        MainActivity activity = start();
        activity.findViewById(R.id.ignor_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input1)).setText("Promo");
        ((EditText) dialog.findViewById(R.id.input2)).setText("spam\nads");
        okLatestDialog();
        assertEquals("\"Promo\"", text(activity, R.id.ignort_list));
        assertEquals("\"spam\", \"ads\"", text(activity, R.id.ignor_list));
        assertEquals(Arrays.asList("spam", "ads"), new Prefs(app()).ignoredList);

        activity.findViewById(R.id.replace_chars_btn).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input1)).setText("& and");
        okLatestDialog();
        assertEquals("\"& → and\"", text(activity, R.id.replace_chars_list));
        assertEquals(Collections.singletonList("& and"), new Prefs(app()).replaceCharsList);
    }

    @Test
    public void privacyOfferOpensOnceAndItsAnswerReachesTheBanner() {
        start();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertFalse(shadowOf(offer).isCancelable());
        WebView policy = (WebView) ((ViewGroup) offer.findViewById(R.id.custom)).getChildAt(0);
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(policy).getLastLoadedUrl());
        assertEquals(app().getString(R.string.agree), offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Prefs prefs = new Prefs(app());
        assertTrue(prefs.pp);
        assertFalse(prefs.npa);

        MainActivity activity = start();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AdView banner = (AdView) ((LinearLayout) activity.findViewById(R.id.ad)).getChildAt(0);
        assertNull(banner.getLoadedRequests().get(0).getNetworkExtrasBundle(AdMobAdapter.class));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_privacy));
        AlertDialog view = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(view).isCancelable());
        assertEquals(app().getString(R.string.close), view.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void adsShowUntilADonationIsPaid() {
        MainActivity activity = start();
        View adWrp = activity.findViewById(R.id.adwrp);
        assertEquals(View.VISIBLE, adWrp.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.donate).getVisibility());
        AdView banner = (AdView) ((LinearLayout) activity.findViewById(R.id.ad)).getChildAt(0);
        assertEquals("1", banner.getLoadedRequests().get(0).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        activity.findViewById(R.id.donate).performClick();
        assertEquals(View.VISIBLE, adWrp.getVisibility());
        assertFalse(new Prefs(app()).isAdsDisabled());

        Billing.setPaidForTest(true);
        activity.findViewById(R.id.donate).performClick();
        assertEquals(View.GONE, adWrp.getVisibility());
        activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.adwrp).getVisibility());
        assertTrue(new Prefs(app()).isAdsDisabled());
    }
}
