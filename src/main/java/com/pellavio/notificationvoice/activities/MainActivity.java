/*
 * Builds the main settings screen and keeps it in step with the inherited prefs object. onCreate
 * first sets each switch, spinner and seek bar from prefs and then attaches its listener. Most
 * user changes follow the same path: write the field, call prefs.save() and then updatePrefs().
 * onResume reloads prefs, tries to start Service, and rebuilds the text summaries for chosen apps,
 * ignore lists, replacement pairs and Bluetooth devices. Dialogs edit those lists, the
 * do-not-disturb times and the device selection, and each one saves and refreshes its summary on
 * OK. The text-to-speech section is driven by callbacks: setTtsDataOk and onError switch between
 * the ok and error layouts, and an ok state creates a VoiceEngine whose getVoices call fills the
 * voice spinner.
 */
package com.pellavio.notificationvoice.activities;

import android.Manifest;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.pellavio.notificationvoice.R;
import com.pellavio.notificationvoice.model.bt.BtDevice;
import com.pellavio.notificationvoice.model.dnd.Time;
import com.pellavio.notificationvoice.model.notifications.AppInfo;
import com.pellavio.notificationvoice.model.tts.VoiceItem;
import com.pellavio.notificationvoice.parts.Prefs;
import com.pellavio.notificationvoice.services.Service;
import com.pellavio.notificationvoice.util.Tests;
import com.pellavio.notificationvoice.voice.VoiceEngine;
import com.pellavio.notificationvoice.voice.VoiceInitCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Settings screen that also acts as the VoiceInitCallback given to VoiceEngine in
 * fillTtsVoicesSpinner, so voice results come back through getVoices and onError.
 */
public class MainActivity extends AppActivity implements VoiceInitCallback {

    /**
     * Request code used when the device menu asks for Bluetooth permissions;
     * onRequestPermissionsResult reopens the menu only for this code, and only once both
     * permissions are held.
     */
    public static final int BLUETOOTH_PERMISSIONS_S_CODE = 11;
    /**
     * Request code for the startup permission prompt in onCreate; a result with this code still
     * goes to EasyPermissions but does not open the device menu.
     */
    public static final int BLUETOOTH_PERMISSIONS_S_CODE_NULL = 10;
    /**
     * Both permissions are checked together on Android 12 (S) and later before paired devices are
     * read; hasPermissions is true only when every entry is granted.
     */
    public static final String[] BLUETOOTH_PERMISSIONS_S = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    /**
     * Summary views filled by the update methods from prefs; onDestroy clears this one and the
     * apps title.
     */
    private TextView selectedAppsList;

    private TextView selctedAppsTitle;

    private TextView ignorTitList;

    private TextView ignorList;

    private TextView btList;

    private TextView btListTitle;

    private TextView replaceCharsList;

    /**
     * Filled by getVoices with one entry per voice name; its positions line up with the voice
     * codes kept in that method.
     */
    private Spinner ttsVoices;

    /**
     * Bluetooth section, visible only while the headsetPlugged switch is on.
     */
    private LinearLayout btWrp;

    private LinearLayout ttsWrp;

    private LinearLayout voiceWrp;

    private ImageButton ttsOpt;

    private ImageButton ttsRefresh;

    /**
     * Shown as opposites by updateTtsStatus; the error view also receives the message passed to
     * onError.
     */
    private TextView ttsStatusOk;
    private TextView ttsStatusError;

    private Button ttsInstall;

    /**
     * Labels show the stored DND start and end times and are rewritten by dndButtonsUpdate after
     * each pick.
     */
    private Button dndFrom;
    private Button dndTo;

    /**
     * Help notice shown on first run or through openHelp, and hidden by its close button.
     */
    private LinearLayout notyLayout;
    private TextView notyText;


    /**
     * Reset to false each time getVoices installs a new adapter, so the first selection callback
     * after that is ignored instead of saving the voice and playing test speech.
     */
    private boolean ttsVoicesInit = false;
    /**
     * Tells showPickerTimeDialog which end of the DND window the picked time replaces.
     */
    private enum DNDPicker {
        FROM,
        TO
    }

    /**
     * Each control gets its starting state from prefs before its listener is attached, so
     * restoring a switch does not trigger its save path.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init toolbar
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.app_name));
        getSupportActionBar().setSubtitle(R.string.app_surname);
        // init test btn
        ImageButton testBtn = findViewById(R.id.test);
        // A tap opens SendTextActivity; the long press below runs Tests.testAll and returns true,
        // which consumes the press so the tap handler does not also fire.
        testBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSendTextActivity();
            }
        });
        testBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Tests.testAll();
                return true;
            }
        });
        // tts voices spinner
        ttsVoices = findViewById(R.id.spinner_voices);
        //tts options btn
        ttsOpt = findViewById(R.id.tts_options);
        ttsOpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ttsOptions();
            }
        });
        //tts options refresh
        ttsRefresh = findViewById(R.id.tts_refresh);
        ttsRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setTtsDataOk(true) switches to the ok layout and starts filling voices at once,
                // and only after that is checkTtsDataForce called.
                setTtsDataOk(true);
                checkTtsDataForce();
            }
        });
        //tts data ok status
        ttsStatusOk = findViewById(R.id.tts_status_ok);

        //tts install error status
        ttsStatusError = findViewById(R.id.tts_status_error);

        // open apps list btn
        LinearLayout listBtn = findViewById(R.id.list_btn);
        listBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAppsListActivity();
            }
        });
        // open ignor list dialog
        LinearLayout ignorBtn = findViewById(R.id.ignor_btn);
        ignorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openIgnorListDialog();
            }
        });
        // open replace chars list btn
        LinearLayout replaceCharsBtn = findViewById(R.id.replace_chars_btn);
        replaceCharsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openReplaceCharsListDialog();
            }
        });
        // init bluetooth devices layout
        btWrp = findViewById(R.id.bt_wrp);
        // init tts layout
        ttsWrp = findViewById(R.id.tts_wrp);
        // init bt devices list
        btList = findViewById(R.id.bt_device_list);
        btListTitle = findViewById(R.id.select_bts_title);
        // tts voice layout
        voiceWrp = findViewById(R.id.voice_wrp);
        // open bluetooth connection filter chooser
        LinearLayout btFltr = findViewById(R.id.bt_fltr_btn);
        btFltr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBtDeviceMenu();
            }
        });
        // init ignor list
        ignorList = findViewById(R.id.ignor_list);
        // init ignor titles list
        ignorTitList = findViewById(R.id.ignort_list);
        // init replace chars list
        replaceCharsList = findViewById(R.id.replace_chars_list);
        // init applications list
        selectedAppsList = findViewById(R.id.selcted_apps_list);
        // selected apps title
        selctedAppsTitle = findViewById(R.id.select_apps_title);
        // init string replacer
        Switch clearSwitch = findViewById(R.id.switch_replacer);
        // The switches below share one pattern: on change they store the new value, save, and call
        // updatePrefs so the change takes effect beyond this screen's fields.
        clearSwitch.setChecked(prefs.stringReplacer);
        clearSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            prefs.stringReplacer = b;
            prefs.save();
            updatePrefs();
        });
        // init service switcher
        Switch serviceSwitch = findViewById(R.id.switch_service);
        serviceSwitch.setChecked(prefs.serviceEnable);
        serviceSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            prefs.serviceEnable = b;
            prefs.save();
            updatePrefs();
        });
        // init jack switcher
        Switch jackSwitch = findViewById(R.id.switch_jack);
        jackSwitch.setChecked(prefs.audioJack);
        jackSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            prefs.audioJack = b;
            prefs.save();
            updatePrefs();
        });
        // init control player switcher
        Switch controlPlayer = findViewById(R.id.switch_player_control);
        controlPlayer.setChecked(prefs.playerControl);
        controlPlayer.setOnCheckedChangeListener((compoundButton, b) -> {
            prefs.playerControl = b;
            prefs.save();
            updatePrefs();
        });
        // init msg headset plugged switcher
        Switch headsetPlugged = findViewById(R.id.switch_headset_plugged);
        headsetPlugged.setChecked(prefs.headsetPlugged);
        // The Bluetooth device section only applies when headsetPlugged is on, so its visibility
        // follows this switch both at start and on every change.
        btWrp.setVisibility(prefs.headsetPlugged ? View.VISIBLE : View.GONE);
        headsetPlugged.setOnCheckedChangeListener((compoundButton, b) -> {
            prefs.headsetPlugged = b;
            prefs.save();
            btWrp.setVisibility(prefs.headsetPlugged ? View.VISIBLE : View.GONE);
            updatePrefs();
        });
        // Init text cut switcher
        Switch textCut = findViewById(R.id.switch_textcut);
        textCut.setChecked(prefs.textCut);
        textCut.setOnCheckedChangeListener((compoundButton, b) -> {
            prefs.textCut = b;
            prefs.save();
            updatePrefs();
        });
        // Init if screen on switcher
        Switch notScreenOn = findViewById(R.id.switch_screenon);
        notScreenOn.setChecked(prefs.notScreenOn);
        notScreenOn.setOnCheckedChangeListener((compoundButton, b) -> {
            prefs.notScreenOn = b;
            prefs.save();
            updatePrefs();
        });
        // Init in notification switcher
        Switch notification = findViewById(R.id.switch_notification);
        notification.setChecked(prefs.notification);
        notification.setOnCheckedChangeListener((compoundButton, b) -> {
            prefs.notification = b;
            prefs.save();
            updatePrefs();

        });

        // Init TTS style selector
        Spinner styleSpinner = findViewById(R.id.spinner_style);
        // The spinner position is stored directly as prefs.style, so the order of the spinner
        // entries defines the saved numbers; reordering the entries changes what stored values
        // mean.
        styleSpinner.setSelection(prefs.style);
        styleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                prefs.style = position;
                prefs.save();
                updatePrefs();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // help notice block
        notyLayout = findViewById(R.id.noty_block);
        notyText = findViewById(R.id.noty_text);
        ImageButton notyBtn = findViewById(R.id.noty_close);
        // Closing the notice clears firstRun so it is not shown on the next start; openHelp sets
        // the flag back.
        notyBtn.setOnClickListener(view -> {
            notyLayout.setVisibility(View.GONE);
            prefs.firstRun = false;
            prefs.save();
        });

        // Init TTS smile mode selector
        Spinner smilesSpinner = findViewById(R.id.spinner_sm);
        // Uses the same index-as-value storage as the style spinner, here for prefs.smilesMode.
        smilesSpinner.setSelection(prefs.smilesMode);
        smilesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                prefs.smilesMode = position;
                prefs.save();
                updatePrefs();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // dnd layout
        LinearLayout dndWrp = findViewById(R.id.dnd_wrp);
        Switch dndSwitcher = findViewById(R.id.dnd_enable);
        dndSwitcher.setChecked(prefs.dndTime.isEnable());
        // The time window controls stay hidden while DND is off, both at start and after toggling.
        dndWrp.setVisibility(prefs.dndTime.isEnable() ? View.VISIBLE : View.GONE);
        dndSwitcher.setOnCheckedChangeListener((compoundButton, b) -> {
            prefs.dndTime.setEnable(b);
            prefs.save();
            updatePrefs();
            dndWrp.setVisibility(b ? View.VISIBLE : View.GONE);
        });

        // dnd onclicks buttons
        dndFrom = findViewById(R.id.dnd_from_btn);
        dndTo = findViewById(R.id.dnd_to_btn);
        // The install button is shown by updateTtsStatus only when TTS data is not ok; tapping it
        // calls installTtsData.
        ttsInstall = findViewById(R.id.tts_install_btn);
        ttsInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                installTtsData();
            }
        });
        // Runs after dndFrom and dndTo are looked up, so the labels show the stored times on first
        // display.
        dndButtonsUpdate();

        dndFrom.setOnClickListener(view -> {
            showPickerTimeDialog(DNDPicker.FROM);
        });
        dndTo.setOnClickListener(view -> {
            showPickerTimeDialog(DNDPicker.TO);
        });

        // init seek speech rate
        TextView speechRateVal = findViewById(R.id.speech_rate_val);
        SeekBar speechRate = findViewById(R.id.speech_rate_bar);
        TextView pitchVal = findViewById(R.id.pitch_val);
        SeekBar pitch = findViewById(R.id.pitch_bar);

        // Values use one decimal place in the default locale, so 1.0 may appear as 1,0 on some
        // devices.
        speechRateVal.setText(String.format("%.1f", prefs.speechRate));
        pitchVal.setText(String.format("%.1f", prefs.pitch));
        // speech rate
        speechRate.setProgress(Prefs.floatToVal(prefs.speechRate));
        // Only changes made by the user are stored, mapped from bar progress through
        // Prefs.valToFloat; test speech plays once when the drag ends rather than at every step.
        speechRate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    prefs.speechRate = Prefs.valToFloat(progress);
                    prefs.save();
                    speechRateVal.setText(String.format("%.1f", prefs.speechRate));
                    updatePrefs();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
				testSpeech();
            }
        });
        // pitch
        pitch.setProgress(Prefs.floatToVal(prefs.pitch));
        // Pitch follows the same scheme as speech rate, through the same two Prefs conversions and
        // the same test on release.
        pitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    prefs.pitch = Prefs.valToFloat(progress);
                    prefs.save();
                    pitchVal.setText(String.format("%.1f", prefs.pitch));
                    updatePrefs();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
				testSpeech();
            }
        });
        // init volume preferences
        LinearLayout volumeWrp = findViewById(R.id.vol_wrp);
        Switch volSwitcher = findViewById(R.id.switch_volume);
        volSwitcher.setChecked(prefs.volEnable);
        volumeWrp.setVisibility(prefs.volEnable ? View.VISIBLE : View.GONE);
        TextView volumeValText = findViewById(R.id.volume_val);
        SeekBar volumeBar = findViewById(R.id.volume_bar);
        // Range and position are set here only when volume control is on; otherwise they are first
        // set when the switch is turned on. setMin is called only from API P, so on older versions
        // the bar keeps its default minimum of 0.
        if(prefs.volEnable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                volumeBar.setMin(getMinVolume());
            }
            volumeBar.setMax(getMaxVolume());
            volumeBar.setProgress(prefs.volVal);
            volumeValText.setText(Integer.toString(prefs.volVal));
        }
        // volume preferences switcher
        volSwitcher.setOnCheckedChangeListener((compoundButton, b) -> {
            // Any change of the switch, on or off, replaces volVal with getCurrentVolume() and
            // resets the bar's range, so an earlier stored level is lost.
            prefs.volEnable = b;
            volumeWrp.setVisibility(prefs.volEnable ? View.VISIBLE : View.GONE);
            prefs.volVal = getCurrentVolume();
            prefs.save();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                volumeBar.setMin(getMinVolume());
            }
            volumeBar.setMax(getMaxVolume());
            volumeBar.setProgress(prefs.volVal);
            volumeValText.setText(Integer.toString(prefs.volVal));
            updatePrefs();
        });
        // volume preferences seekbar
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Progress is stored as the raw volume value with no conversion, within the range set
            // from getMinVolume and getMaxVolume.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    prefs.volVal = progress;
                    volumeValText.setText(Integer.toString(prefs.volVal));
                    prefs.save();
                    updatePrefs();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
				testSpeech();
            }
        });
        // check tts data
        updateTtsStatus(false);
        //help
        if(prefs.firstRun) {
            // The notice appears on every start while firstRun stays true.
            showNotyMsg();
        }

        //bluetooth permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later this prompts at start with the startup request code, so
            // granting here does not open the device menu.
            if(!EasyPermissions.hasPermissions(this , BLUETOOTH_PERMISSIONS_S)) {
                EasyPermissions.requestPermissions(this, getString(R.string.bt_perm), BLUETOOTH_PERMISSIONS_S_CODE_NULL, BLUETOOTH_PERMISSIONS_S);
            }
        }

    }

    /**
     * Null checks skip a button that has not been looked up yet; Time.toString supplies each
     * label.
     */
    private void dndButtonsUpdate(){
        if(dndFrom != null) {
            dndFrom.setText(prefs.dndTime.getTimeFrom().toString());
        }
        if(dndTo != null) {
            dndTo.setText(prefs.dndTime.getTimeTo().toString());
        }
    }

    @Override
    public void openHelp() {
        // Besides showing the notice, this sets firstRun to true, so the notice also returns on
        // later starts until it is closed.
        showNotyMsg();
        prefs.firstRun = true;
        prefs.save();
    }

    /**
     * Opens a picker started at the current start or end time; the chosen time replaces that end,
     * then prefs are saved, updatePrefs runs and both labels are rewritten.
     */
    private void showPickerTimeDialog(DNDPicker picker) {
        Time now;
        switch (picker){
            case FROM:
                now = prefs.dndTime.getTimeFrom();
                break;
            case TO:
                now = prefs.dndTime.getTimeTo();
                break;
            // An enum switch without default does not count as covering every case for definite
            // assignment, so this branch is what lets now be read below.
            default:
                now = new Time();
                break;
        }

        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                Time time = new Time(hourOfDay, minute);
                switch (picker){
                    case FROM:
                        prefs.dndTime.setTimeFrom(time);
                        break;
                    case TO:
                        prefs.dndTime.setTimeTo(time);
                        break;
                }
                prefs.save();
                updatePrefs();
                dndButtonsUpdate();
            }
        }, now.getHour(), now.getMinute(), true);
        timePickerDialog.show();
    }

    private void showNotyMsg() {
        notyText.setText(getString(R.string.noty));
        notyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Two-field editor: input1 holds ignoredTitList and input2 ignoredList. Each list is turned
     * into text by prefs.getListString and parsed back by prefs.setListString on OK, then the
     * summaries are rebuilt; Cancel drops the edits.
     */
    private void openIgnorListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ignoring_list_btn);

        // dialog view
        View view = getLayoutInflater().inflate(R.layout.blacklist,null);

        EditText input1 = view.findViewById(R.id.input1);
        EditText input2 = view.findViewById(R.id.input2);

        input1.setText(prefs.getListString(prefs.ignoredTitList));
        input2.setText(prefs.getListString(prefs.ignoredList));

        builder.setView(view);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.setListString(input1.getText().toString(), prefs.ignoredTitList);
                prefs.setListString(input2.getText().toString(), prefs.ignoredList);
                prefs.save();
                dialog.dismiss();
                updateIgnoredList();
                updatePrefs();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        // Runs after show so the cursor sits at the end of the loaded text in both fields.
        input1.setSelection(input1.getText().length());
        input2.setSelection(input2.getText().length());

    }

    /**
     * Editor for the replacement list, with a template button that fills in
     * R.string.replace_char_templ when the text holds no usable pair.
     */
    private void openReplaceCharsListDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.replace_chars_btn);

        // dialog view
        View view = getLayoutInflater().inflate(R.layout.replacecharslist,null);

        EditText input1 = view.findViewById(R.id.input1);
        Button templateBtn = view.findViewById(R.id.template_button);
        templateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                input1.setText(R.string.replace_char_templ);
            }
        });
        String saved = prefs.getListString(prefs.replaceCharsList);
        input1.setText(saved);
        // The template button starts visible only when nothing is saved.
        templateBtn.setVisibility(saved.isEmpty() ? View.VISIBLE : View.GONE);
        input1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs of spaces are collapsed before checking, and the button hides only when the
                // text has a space and is not just that space. For example, "ab" keeps it visible,
                // "a  b" becomes "a b" and hides it, and "   " becomes " " and keeps it visible.
                String list = charSequence.toString().replaceAll(" +", " ");
                templateBtn.setVisibility(
                        !list.isEmpty() && list.contains(" ") && !list.equals(" ") ? View.GONE : View.VISIBLE
                );
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        builder.setView(view);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK stores the text through setListWithFixString, not setListString as the ignore
                // dialog does, then rebuilds the arrow summary and calls updatePrefs.
                prefs.setListWithFixString(input1.getText().toString(), prefs.replaceCharsList);
                prefs.save();
                dialog.dismiss();
                updateReplaceCharsList();
                updatePrefs();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        input1.setSelection(input1.getText().length());

    }

    private void openAppsListActivity() {
        startActivity(new Intent(this, AppsListActivity.class));
    }

    private void openSendTextActivity() {
        startActivity(new Intent(this, SendTextActivity.class));
    }

    /**
     * Reloads prefs and writes the title as the chosen_apps string plus the count in brackets,
     * with app names joined by ", "; with apps A and B this gives "(2)" and "A, B", and with none
     * the list view becomes empty.
     */
    private void updateAppsList() {
        prefs.load(this);
        int cnt = prefs.apps.size();
        selctedAppsTitle.setText(getString(R.string.chosen_apps) + " (" + Integer.toString(cnt) + ")");
        StringBuilder str = new StringBuilder();
        if(cnt > 0) {
            int count = 0;
            for(AppInfo app : prefs.apps) {
                if(count>0) str.append(", ");
                str.append(app.name);
                count++;
            }
        } else {
            str.append("");
        }
        selectedAppsList.setText(str.toString());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops the references to the two apps views once the activity is destroyed.
        super.onDestroy();
        selectedAppsList = null;
        selctedAppsTitle = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starting the service is attempted on every resume; any exception is printed and ignored
        // so the summaries below are still refreshed.
        try {
            Service.start(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reloads before the summaries are rebuilt so they show what is stored when the screen
        // returns; updateAppsList then loads once more itself.
        prefs.load(this);
        updateAppsList();
        updateIgnoredList();
        updateReplaceCharsList();
        updateBtDevicesLis();
    }

    //####################################### TTS DATA INSTALL ############################

    private void updateTtsStatus(boolean ttsDataOk) {
        // All six visibilities come from one flag: true shows the ok status, TTS section and
        // options button, while false shows the error status, install button and refresh button.
        // Only the ok state goes on to load voices.
        ttsStatusOk.setVisibility(ttsDataOk ? View.VISIBLE : View.GONE);
        ttsStatusError.setVisibility(!ttsDataOk ? View.VISIBLE : View.GONE);
        ttsInstall.setVisibility(!ttsDataOk ? View.VISIBLE : View.GONE);
        ttsWrp.setVisibility(ttsDataOk ? View.VISIBLE : View.GONE);

        ttsOpt.setVisibility(ttsDataOk ? View.VISIBLE : View.GONE);
        ttsRefresh.setVisibility(ttsDataOk ? View.GONE : View.VISIBLE);
        if(ttsDataOk) {
            fillTtsVoicesSpinner();
        }
    }

    /**
     * Keeps the base class handling first, then brings this screen's layout in line with the new
     * state.
     */
    @Override
    public void setTtsDataOk(boolean ttsDataOk) {
        super.setTtsDataOk(ttsDataOk);
        updateTtsStatus(ttsDataOk);
    }

    //############################################ END TTS DATA INSTALL #####################





    private void updateBtDevicesLis(){
        // Joins saved device names with ", "; the flag turns true after the first name, so
        // separators go only between names. The title adds the count, so two devices give "(2)".
        StringBuilder str = new StringBuilder();
        boolean first = false;
        for(BtDevice device : prefs.audioDevices){
            if(first) str.append(", ");
            str.append(device.name);
            first = true;
        }
        btList.setText(str.toString());
        btListTitle.setText(getString(R.string.bt_devioces_title) + " (" + Integer.toString(prefs.audioDevices.size()) + ")");
    }

    /**
     * Each pair is shown quoted on its own line with every space turned into an arrow, so the
     * entry "a b" is shown as "a → b".
     */
    private void updateReplaceCharsList() {
        StringBuilder str = new StringBuilder();
        int count = 0;
        for(String t : prefs.replaceCharsList) {
            if(count>0) str.append("\n");
            str.append("\"").append(t.replace(" ", " → ")).append("\"");
            count++;
        }
        replaceCharsList.setText(str.toString());
    }

    /**
     * Builds two quoted, comma-separated summaries, one for ignoredList and one for
     * ignoredTitList; entries x and y become "x", "y".
     */
    private void updateIgnoredList() {
        StringBuilder str = new StringBuilder();
        int count = 0;
        for(String t : prefs.ignoredList) {
            if(count>0) str.append(", ");
            str.append("\"").append(t).append("\"");
            count++;
        }
        ignorList.setText(str.toString());
        StringBuilder str1 = new StringBuilder();
        int count1 = 0;
        for(String t : prefs.ignoredTitList) {
            if(count1>0) str1.append(", ");
            str1.append("\"").append(t).append("\"");
            count1++;
        }
        ignorTitList.setText(str1.toString());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Forwards results to EasyPermissions with this activity as receiver. Then, on Android 12 and
     * later, it reopens the device menu only for requests made by the menu, and only when both
     * permissions are now held.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(requestCode == BLUETOOTH_PERMISSIONS_S_CODE) {
                if (EasyPermissions.hasPermissions(MainActivity.this, BLUETOOTH_PERMISSIONS_S)) {
                    openBtDeviceMenu();
                }
            }
        }
    }

    /**
     * On Android 12 and later without the permissions, this requests them and returns; the menu is
     * reopened from onRequestPermissionsResult. With no Bluetooth adapter it returns without
     * showing anything.
     */
    private void openBtDeviceMenu() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(!EasyPermissions.hasPermissions(MainActivity.this, BLUETOOTH_PERMISSIONS_S)) {
                EasyPermissions.requestPermissions(this, getString(R.string.bt_perm), BLUETOOTH_PERMISSIONS_S_CODE, BLUETOOTH_PERMISSIONS_S);
                return;
            }
        }
        List<BtDevice> devices = getBoundedDevices();
        if(devices == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_settings_bt);
        builder.setTitle(getString(R.string.select_device));
        // The arrays are sized for all devices, but entries with no name or address are skipped,
        // so only the first c slots are filled and copyOf trims what the dialog shows. Slots from
        // c onward stay false in checkedItems and are never set, so the OK loop over the full
        // length adds nothing from them.
        final CharSequence[] list = new CharSequence[devices.size()];
        final CharSequence[] values = new CharSequence[devices.size()];
        final boolean[] checkedItems = new boolean[devices.size()];
        int c = 0;
        for(BtDevice d : devices) {
            if (d.name == null || d.name.isEmpty() || d.hw.isEmpty()) continue;
            list[c] = d.name;
            values[c] = d.hw;
            checkedItems[c] = false;
            // A device starts checked when its address matches a saved device.
            for(BtDevice dev : prefs.audioDevices) {
                if(dev.hw.equals(d.hw)) checkedItems[c] = true;
            }
            c++;
        }

        builder.setMultiChoiceItems(Arrays.copyOf(list, c), Arrays.copyOf(checkedItems, c), new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // The dialog edits its own copy; this array keeps step with it for the OK
                // handler, which reads the final state from it.
                checkedItems[which] = isChecked;
            }
        });

        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The saved list is rebuilt from the checked items only, so a saved device that is
                // no longer paired, or is filtered out, is dropped on OK. Each BtDevice takes the
                // address first and then the name, in the same order as getBoundedDevices.
                prefs.audioDevices.clear();
                for (int i = 0; i < checkedItems.length; i++) {
                    if (checkedItems[i]) {
                        BtDevice device = new BtDevice(values[i].toString(), list[i].toString());
                        prefs.audioDevices.add(device);
                    }
                }
                prefs.save();
                updatePrefs();
                updateBtDevicesLis();
            }
        });

        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();

    }

    /**
     * Returns null when the device has no Bluetooth adapter, which openBtDeviceMenu treats as no
     * menu; otherwise it returns a list, possibly empty, of paired audio and video devices.
     */
    public List<BtDevice> getBoundedDevices() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter == null) {
            return null;
        }
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        List<BtDevice> list = new ArrayList<>();

        for(BluetoothDevice d : pairedDevices) {
            // only audio/video device classes are offered
            if( (d.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES)
                    || (d.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)
                    || (d.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO)
                    || (d.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING)
                    || (d.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO)
                    || (d.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO)
                    || (d.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY)
                    || (d.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)
                    || (d.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED) ) {
                // The address goes first and the name second; the name may be null here, and the
                // menu skips such entries.
                list.add(new BtDevice(d.getAddress(), d.getName()));
            }
        }
        return list;
    }

    //###################################### TTS INIT ################################

    private void fillTtsVoicesSpinner() {
        // Creates the engine with this activity as its callback; the results arrive later through
        // getVoices or onError.
        new VoiceEngine(this, this, prefs);
    }

    @Override
    public void getVoices(List<VoiceItem> voiceItems, VoiceItem defaultVoice) {
        // The selector is hidden when there is no choice to make: a null list, an empty list or a
        // single voice.
        if(voiceItems == null || voiceItems.size() <= 1) {
            voiceWrp.setVisibility(View.GONE);
            return;
        } else {
            voiceWrp.setVisibility(View.VISIBLE);
            // When no voice is stored yet, the engine's default voice code is adopted and saved.
            if(prefs.voice.isEmpty() && defaultVoice != null){
                prefs.voice = defaultVoice.getCode();
                prefs.save();
            }
            final CharSequence[] list = new CharSequence[voiceItems.size()];
            final CharSequence[] values = new CharSequence[voiceItems.size()];
            int count = 0;
            // select stays 0 when no item matches the stored code, so the first voice is shown.
            // With codes a, b and c and b stored, select becomes 1.
            int select = 0;
            for (VoiceItem item : voiceItems) {
                list[count] = item.getName();
                values[count] = item.getCode();
                if(!prefs.voice.isEmpty()) {
                    if (item.getCode().equals(prefs.voice)) select = count;
                }
                count++;
            }
            // Reset before the new adapter and selection so the listener skips its first callback.
            ttsVoicesInit = false;
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ttsVoices.setAdapter(adapter);
            ttsVoices.setSelection(select);

            ttsVoices.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    if(!ttsVoicesInit){
                        ttsVoicesInit = true;
                        return;
                    }
                    // values shares its indexes with the displayed names, so the code at the
                    // chosen position is saved and then test speech plays with the new voice.
                    prefs.voice = values[position].toString();
                    prefs.save();
                    updatePrefs();
					testSpeech();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    @Override
    public void onError(String s) {
        // Shows the engine's message in the error view and switches the section to the error
        // layout.
        ttsStatusError.setText(s);
        updateTtsStatus(false);
    }

    @Override
    public int getRootView() {
        return R.layout.activity_main;
    }


}
