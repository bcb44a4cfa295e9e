/*
 * Mutable record of one app's package, display name and speech options (style, dispApp, onGoing,
 * noBigText, groupEnabled). All fields are public, and ListItem.setChecked rewrites the options in
 * place.
 */
package com.pellavio.notificationvoice.model.notifications;

public class AppInfo {
    public String pkg;
    public String name;
    public int style;
    public int dispApp;
    public boolean onGoing;
    public boolean noBigText;
    public boolean groupEnabled;

    public AppInfo(String pkg, String name, int style, boolean onGoing,
                   boolean noBigText, boolean groupEnabled, int dispApp) {
        this.pkg = pkg;
        this.name = name;
        this.style = style;
        this.onGoing = onGoing;
        this.noBigText = noBigText;
        this.groupEnabled = groupEnabled;
        this.dispApp = dispApp;
    }
}
