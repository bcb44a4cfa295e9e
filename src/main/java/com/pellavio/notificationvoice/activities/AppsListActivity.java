/*
 * Lets the user choose which launcher apps the notification voice settings apply to, and set
 * options for each one. onCreate wires up the toolbar, search field and filter spinner, then calls
 * refresh. refresh starts LoadListTask, which builds one row per launcher activity in the
 * background and fills list; when it finishes, the rows are attached and filterList runs. The
 * syncJob flag is shared by all of these: while a load runs, filtering, filter changes and saving
 * are skipped. Switch toggles update prefs.apps and save at once, while the settings dialog edits
 * a row's AppInfo only in memory; saveList, reached by back or a toolbar tap, rebuilds prefs.apps
 * from the switches and then finishes.
 */
package com.pellavio.notificationvoice.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.pellavio.notificationvoice.R;
import com.pellavio.notificationvoice.model.gui.ItemFilter;
import com.pellavio.notificationvoice.model.gui.ListItem;
import com.pellavio.notificationvoice.model.notifications.AppInfo;
import com.pellavio.notificationvoice.model.notifications.Style;
import com.pellavio.notificationvoice.parts.Prefs;
import com.pellavio.notificationvoice.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class AppsListActivity extends AppActivity {

    /**
     * Holds the single layout built by each load; it is emptied by refresh and onDestroy.
     */
    private LinearLayout container;
    /**
     * Each instance has its own list, so a load left running by an earlier instance, as after a
     * rotation, fills only that one. prefs is static and replaced by each onCreate.
     */
    private List<ListItem> list;
    private Context context;
    private static Prefs prefs;
    /**
     * True from LoadListTask's constructor until its onPostExecute, so it marks a load in
     * progress; filterList, the filter spinner and saveList check it so they never act on a
     * half-built list.
     */
    private boolean syncJob;
    private EditText search;
    private ImageButton clear;
    private ProgressBar progressBar;
    private LinearLayout searchBar;

    @Override
    public void onBackPressed() {
        // Back does not leave directly: saveList first stores the switch states, unless a load is
        // running, and then finishes.
        saveList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        list = new ArrayList<>();
        // requireNonNull throws at once if there is no support action bar, so the next calls can
        // assume one exists.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_back);
        getSupportActionBar().setTitle(R.string.title_activity_list_apps);
        getSupportActionBar().setSubtitle(R.string.subtitle_activity_list_apps);
        Toolbar toolbar = findViewById(R.id.action_bar);
        if (toolbar != null) {
            // A tap anywhere on the toolbar saves and leaves, the same as back.
            toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveList();
                }
            });
        }
        container = findViewById(R.id.list_container);
        progressBar = findViewById(R.id.progress_bar);
        searchBar = findViewById(R.id.search_bar);
        prefs = new Prefs(this);
        clear = findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search.setText("");
            }
        });
        search = findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button shows only while there is text. Emptying the field, by typing
                // or by the clear button, also hides the keyboard and drops focus, and the list is
                // refiltered on every change.
                clear.setVisibility(editable.length() > 0 ? View.VISIBLE : View.GONE);
                if (editable.length() < 1) {
                    hideKeyboard();
                    search.clearFocus();
                }
                filterList();
            }
        });
        Spinner spinnerFilter = findViewById(R.id.spinner_filter);
        // The saved filter is restored before the listener is attached.
        spinnerFilter.setSelection(prefs.itemFilter);
        spinnerFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Selections made while a load runs are ignored, so they neither overwrite the
                // saved filter nor filter a partly built list.
                if(syncJob) return;
                prefs.itemFilter = i;
                prefs.save();
                filterList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                //DO NOTHING
            }
        });
        ImageButton refresh = findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        refresh();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        try {
            // Either requireNonNull throws when there is no input method service or no focused
            // view; the exception is only printed, so the keyboard simply stays as it is.
            Objects.requireNonNull(imm).hideSoftInputFromWindow(Objects.requireNonNull(getCurrentFocus()).getWindowToken(), 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private synchronized void refresh() {
        // The progress bar replaces the search bar until onPostExecute swaps them back.
        progressBar.setVisibility(View.VISIBLE);
        searchBar.setVisibility(View.GONE);
        // Rows and views are dropped before the new task starts, so a refresh rebuilds the list
        // rather than appending to it.
        list.clear();
        container.removeAllViewsInLayout();
        // The task starts itself in its constructor, which sets syncJob before any background work
        // begins.
        new LoadListTask();
    }

    /**
     * Recomputes every row's visibility. Filter ALL shows every row, and filter SELECTED hides
     * every row except enabled ones. Any other value keeps each row's previous visibility but
     * still shows enabled rows.
     */
    private synchronized void filterList()
    {
        if(syncJob) return;
        String filter = search.getText().toString();
        for (ListItem item : list) {
            if (prefs.itemFilter == ItemFilter.SELECTED) {
                item.setVisible(false);
            } else if (prefs.itemFilter == ItemFilter.ALL) {
                item.setVisible(true);
            }
            // A row whose pkg is in prefs.apps is marked checked with that entry's saved options
            // and made visible whatever the filter; the first matching entry wins.
            for (AppInfo app : prefs.apps) {
                if (item.getAppInfo().pkg.equals(app.pkg)) {
                    item.setChecked(true, app.style, app.onGoing, app.noBigText, app.groupEnabled, app.dispApp);
                    item.setVisible(true);
                    break;
                }
            }
            // Non-empty search text overrides the filter for every row. A row shows only if its
            // label contains the text, ignoring case, even when it is enabled or hidden by filter
            // SELECTED.
            if(!filter.isEmpty())
            {
                item.setVisible(item.getAppInfo().name.toLowerCase().contains(filter.toLowerCase()));
            }
        }
    }

    /**
     * Builds every row on a worker thread into a detached layout, adding each row to list as it
     * goes, then attaches the whole layout once on the main thread.
     */
    private class LoadListTask extends AsyncTask<Void, Void, LinearLayout> {

        LoadListTask() {
            syncJob = true;
            execute();
        }

        @Override
        protected LinearLayout doInBackground(Void... voids) {
            final PackageManager pm = context.getPackageManager();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the tree stays detached until container.addView in
            // onPostExecute.
            LinearLayout ll = (LinearLayout) Objects.requireNonNull(inflater).inflate(R.layout.list, null);
            LinearLayout llApp = ll.findViewById(R.id.list);
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Only activities that answer MAIN with category LAUNCHER are listed, so an app
            // without a launcher entry gets no row, and a package with several such activities
            // gets one row per activity.
            List<ResolveInfo> activities = pm.queryIntentActivities(mainIntent, 0);
            // Sorted by visible label ignoring case, so "alpha" comes before "Beta"; labels are
            // loaded again on every comparison.
            Collections.sort(activities, new Comparator<ResolveInfo>() {
                @Override
                public int compare(ResolveInfo o1, ResolveInfo o2) {
                    return o1.loadLabel(pm).toString().compareToIgnoreCase(o2.loadLabel(pm).toString());
                }
            });
            for (final ResolveInfo resolveInfo : activities) {

                final String pkg = resolveInfo.activityInfo.packageName;
                // A package for which Utils.equals against Prefs.INGORING_APPS is true gets no
                // row.
                if (!Utils.equals(pkg, Prefs.INGORING_APPS)) {
                    final LinearLayout app = (LinearLayout) inflater.inflate(R.layout.list_item, null);
                    final ImageView imageView = app.findViewById(R.id.icon);
                    final Switch switchApp = app.findViewById(R.id.switch_app);
                    final ImageView configButton = app.findViewById(R.id.icon_settings);
                    final String name = resolveInfo.loadLabel(pm).toString();
                    final Drawable icon = resolveInfo.loadIcon(pm);
                    if (icon != null) {
                        imageView.setImageDrawable(icon);
                    }
                    switchApp.setText(name);
                    // Style starts at DEFAULT. The other options come from Prefs' static lookups
                    // for this package.
                    final AppInfo appInfo = new AppInfo(pkg, name, Style.DEFAULT,
                            Prefs.isOnGoing(pkg), Prefs.isNoBigText(pkg),
                            Prefs.isGroupEnabled(pkg), Prefs.getDispApp(pkg));
                    // Checking adds this row's AppInfo to prefs.apps unless an entry with the same
                    // pkg is already there, in which case it returns without saving. Unchecking
                    // removes entries with that pkg. The settings icon is shown only while the
                    // switch is on.
                    switchApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            configButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                            if (isChecked) {
                                for (int i = 0; i < prefs.apps.size(); i++) {
                                    if (prefs.apps.get(i).pkg.equals(appInfo.pkg)) {
                                        return;
                                    }
                                }
                                prefs.apps.add(appInfo);
                            } else {
                                for (int i = 0; i < prefs.apps.size(); i++) {
                                    if (prefs.apps.get(i).pkg.equals(appInfo.pkg)) {
                                        prefs.apps.remove(i);
                                    }
                                }
                            }
                            prefs.save();
                        }
                    });
                    // On an unchecked row a tap only turns the switch on, which through the
                    // listener above adds the app and shows the icon. Only a checked row opens the
                    // dialog.
                    configButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (switchApp.isChecked())
                                setAppConf(appInfo, icon);
                            else switchApp.setChecked(true);
                        }
                    });
                    // The row's settings area behaves exactly like the settings icon.
                    app.findViewById(R.id.app_settings).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (switchApp.isChecked())
                                setAppConf(appInfo, icon);
                            else switchApp.setChecked(true);
                        }
                    });
                    // If adding the view throws, the error is printed and the row is left out of
                    // list as well, so filterList and saveList never see it.
                    try {
                        llApp.addView(app);
                        list.add(new ListItem(appInfo, switchApp, app, imageView, configButton));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return ll;
        }

        @Override
        protected void onPostExecute(LinearLayout ll) {
            super.onPostExecute(ll);
            container.addView(ll);
            // syncJob must be cleared before filterList, which returns at once while it is set.
            // Only then are saved checked states and the current search applied to the new rows.
            syncJob = false;
            filterList();
            progressBar.setVisibility(View.GONE);
            searchBar.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The dialog is filled from appInfo, and OK writes the choices back into that same object.
     * Nothing is saved here; the changes are stored only when saveList later collects the checked
     * rows into prefs.apps and saves.
     */
    private synchronized void setAppConf(final AppInfo appInfo,Drawable icon)
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogLayout = Objects.requireNonNull(inflater).inflate(R.layout.app_settings,
                null);
        final Spinner spinnerDispApp = dialogLayout.findViewById(R.id.spinner3);
        spinnerDispApp.setSelection(appInfo.dispApp);
        final Spinner spinnerStyle = dialogLayout.findViewById(R.id.spinner2);
        // Spinner positions are styles shifted by one: style s is shown at position s + 1, and OK
        // stores the position minus one, so position 3 gives style 2.
        spinnerStyle.setSelection(appInfo.style+1);
        final CheckBox checkBoxOnGoing = dialogLayout.findViewById(R.id.check_ongoing);
        checkBoxOnGoing.setChecked(appInfo.onGoing);
        final CheckBox checkBoxGroupEnable = dialogLayout.findViewById(R.id.check_group);
        checkBoxGroupEnable.setChecked(appInfo.groupEnabled);
        TextView ongoingLabel = dialogLayout.findViewById(R.id.label2);
        // Tapping the label text toggles its checkbox, just as tapping the box does.
        ongoingLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = checkBoxOnGoing.isChecked();
                checkBoxOnGoing.setChecked(!checked);
            }
        });
        TextView groupLabel = dialogLayout.findViewById(R.id.label3);
        groupLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = checkBoxGroupEnable.isChecked();
                checkBoxGroupEnable.setChecked(!checked);
            }
        });

        final CheckBox checkBoxBigText = dialogLayout.findViewById(R.id.check_bigtext);
        checkBoxBigText.setChecked(appInfo.noBigText);
        LinearLayout bigTextLayout = dialogLayout.findViewById(R.id.bigtext_laoyut);
        // The big-text checkbox is shown only on Lollipop (API 21) and later. Below that it is
        // hidden, but its value is still read on OK.
        checkBoxBigText.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP? View.VISIBLE:View.GONE);
        TextView label = dialogLayout.findViewById(R.id.label);
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = checkBoxBigText.isChecked();
                checkBoxBigText.setChecked(!checked);
            }
        });
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(appInfo.name);
        builder.setIcon(icon);
        builder.setView(dialogLayout);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                appInfo.style = spinnerStyle.getSelectedItemPosition() - 1;
                appInfo.onGoing = checkBoxOnGoing.isChecked();
                appInfo.noBigText = checkBoxBigText.isChecked();
                appInfo.groupEnabled = checkBoxGroupEnable.isChecked();
                appInfo.dispApp = spinnerDispApp.getSelectedItemPosition();
                dialog.cancel();
            }
        });
        // Cancel leaves appInfo untouched, because values are copied only in the OK handler.
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // ListItem.clear is called on each row. A failure is printed and ends the loop, but list
        // and the views are still cleared afterwards.
        try {
            for (ListItem item : list)
                item.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        list.clear();
        container.removeAllViewsInLayout();
        super.onDestroy();
    }

    private synchronized void saveList()
    {
        // While a load runs nothing is saved, but the activity still finishes. With no rows,
        // prefs.apps keeps its old entries instead of being emptied.
        if(!syncJob)
        {
            if(list.size() > 0) {
                // prefs.apps is replaced by the AppInfo of every row whose switch is on, in list
                // order, so the final switch states win over earlier toggles.
                prefs.apps.clear();
                for (ListItem item : list) {
                    if (item.getStateSwitch())
                        prefs.apps.add(item.getAppInfo());
                }
                prefs.save();
                updatePrefs();
            }
        }
        // finish runs in every case, so back and a toolbar tap always close the screen.
        finish();
    }

    @Override
    public int getRootView() {
        return R.layout.activity_list_apps;
    }

}
