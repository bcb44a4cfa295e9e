package com.pellavio.notificationvoice.activities;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.pellavio.notificationvoice.R;
import com.pellavio.notificationvoice.model.notifications.AppInfo;
import com.pellavio.notificationvoice.model.notifications.DispApp;
import com.pellavio.notificationvoice.model.notifications.Style;
import com.pellavio.notificationvoice.parts.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.pellavio.notificationvoice.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppsListActivityTest {

    private static List<View> rows(AppsListActivity activity) {
        LinearLayout list = activity.findViewById(R.id.list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static String label(View row) {
        return ((Switch) row.findViewById(R.id.switch_app)).getText().toString();
    }

    @Test
    public void listsAppsSortedAndStoresTheChosenWithTheirSettings() {
        install("com.example.zeta", "Zeta");
        install(MAIL, "Mail");
        install("com.example.alpha", "alpha");
        install("com.android.dialer", "Phone");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppsListActivity activity = Robolectric.buildActivity(AppsListActivity.class).setup().get();
        idle();
        List<View> rows = rows(activity);
        List<String> labels = new ArrayList<>();
        for (View row : rows) labels.add(label(row));
        assertEquals(Arrays.asList("alpha", "Mail", "Zeta"), labels);

        ((EditText) activity.findViewById(R.id.search)).setText("ma");
        assertEquals(View.GONE, rows.get(0).getVisibility());
        assertEquals(View.VISIBLE, rows.get(1).getVisibility());
        assertEquals(View.GONE, rows.get(2).getVisibility());

        View mail = rows.get(1);
        mail.findViewById(R.id.switch_app).performClick();
        mail.findViewById(R.id.icon_settings).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinner2)).setSelection(Style.STYLE_3 + 1);
        ((Spinner) dialog.findViewById(R.id.spinner3)).setSelection(DispApp.DND);
        ((CheckBox) dialog.findViewById(R.id.check_ongoing)).setChecked(true);
        dialog.findViewById(R.id.label).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        List<AppInfo> apps = new Prefs(app()).apps;
        assertEquals(1, apps.size());
        AppInfo stored = apps.get(0);
        assertEquals(MAIL, stored.pkg);
        assertEquals(Style.STYLE_3, stored.style);
        assertEquals(DispApp.DND, stored.dispApp);
        assertTrue(stored.onGoing && stored.noBigText);
    }

    @Test
    public void loadLeftByARotatedScreenDoesNotFillTheNewOne() {
        chooseMail();
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<AppsListActivity> controller = Robolectric.buildActivity(AppsListActivity.class).setup();
        controller.recreate();
        assertEquals(2, loads.size());
        for (Runnable load : loads) {
            load.run();
            idle();
        }
        assertEquals(1, rows(controller.get()).size());
        controller.get().onBackPressed();
        assertEquals(1, new Prefs(app()).apps.size());
    }
}
