/*
 * Binds an app's AppInfo to the row views that show it: a container, an icon, a toggle switch and
 * a settings icon. setChecked writes the per-app options into that AppInfo and shows the settings
 * icon only while the switch is checked. clear detaches the views and drops the references.
 */
package com.pellavio.notificationvoice.model.gui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.pellavio.notificationvoice.model.notifications.AppInfo;

public class ListItem {
    private AppInfo appInfo;
    private Switch stateSwitch;
    private LinearLayout item;
    private ImageView img;
    private ImageView settings;

    public AppInfo getAppInfo() {
        return appInfo;
    }

    /**
     * Reads the live switch state, so it must not be called after clear().
     */
    public boolean getStateSwitch(){
        return stateSwitch.isChecked();
    }

    public ListItem(AppInfo appInfo, Switch stateSwitch,
                    LinearLayout item, ImageView img, ImageView settings) {
        this.appInfo = appInfo;
        this.stateSwitch = stateSwitch;
        this.item = item;
        this.img = img;
        this.settings = settings;
    }

    public void setVisible(boolean visible){
        // GONE rather than INVISIBLE, so a hidden row takes no space in its layout.
        item.setVisibility(visible? View.VISIBLE : View.GONE);
    }

    public void setChecked(boolean checked, int style, boolean onGoing, boolean noBigText,
                           boolean groupEnabled, int dispApp) {
        this.stateSwitch.setChecked(checked);
        // Mutates the AppInfo object given to the constructor, so any other holder of that object
        // sees the new values.
        appInfo.style = style;
        appInfo.onGoing = onGoing;
        appInfo.noBigText = noBigText;
        appInfo.groupEnabled = groupEnabled;
        appInfo.dispApp = dispApp;
        settings.setVisibility(checked ? View.VISIBLE : View.GONE);
    }

    /**
     * After this, getAppInfo returns null. The null checks below make a second call a no-op.
     */
    public void clear() throws Exception {
        if (this.img != null) this.img.setImageDrawable(null);
        if (this.item != null) this.item.removeAllViewsInLayout();
        this.img = null;
        this.stateSwitch = null;
        this.item = null;
        this.appInfo = null;
    }


}
