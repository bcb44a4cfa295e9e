/*
 * Captures one posted notification and turns it into speech text according to its Style.
 * initFields splits a "title: sender" title, merges big text into the body and strips a repeated
 * title prefix. getNewAlert then picks head and body by style, byte-trims them against the Prefs
 * limits when textCut is set, and attaches an MD5 hash of package, title, original text and time.
 * UsedNoty keeps that hash together with the package.
 */
package com.pellavio.notificationvoice.model.notifications;

import com.pellavio.notificationvoice.parts.Prefs;
import com.pellavio.notificationvoice.util.StringUtils;

public class Noty {
    private String pkg = "";
    private String name = "";
    private String ticker = "";

    private String title = "";
    private String titleOrig = "";
    private String text = "";
    private String textOrig = "";

    private String convTitle = "";
    private String bigText = "";

    private long time;
    private int style;
    private boolean textCut;
    private boolean isRtl = false;


    /**
     * Leaves pkg and ticker empty and time at 0, so the hash depends on the title and original
     * text alone.
     */
    public Noty(String name, String title, String text, String bigText, int style, Prefs prefs) {
        // isRtl must be set before initFields, which skips title splitting for right-to-left text.
        this.isRtl = prefs.rtlSupport.enable;
        initFields(title, text, bigText, "");
        this.name = name;
        this.style = style;
        this.textCut = prefs.textCut;
    }

    public Noty(String pkg, String name, String title, String text, String bigText, String ticker,
                String convTitle, int style, long time, Prefs prefs) {
        this.isRtl = prefs.rtlSupport.enable;
        initFields(title, text, bigText, convTitle);
        this.time = time;
        this.pkg = pkg;
        this.name = name;
        this.ticker = ticker;
        this.style = style;
        this.textCut = prefs.textCut;
    }

    public NewAlert getNewAlert(){
        String head = "";
        String body = "";
        // A style outside STYLE_1 to STYLE_6, DEFAULT included, leaves head and body empty, so the
        // message is just the separator.
        switch (style){
            case Style.STYLE_1:
                head = title;
                body = text;
                break;
            case Style.STYLE_2:
                head = name;
                body = title + ".   " + text;
                break;
            case Style.STYLE_3:
                head = name;
                body = text;
                break;
            case Style.STYLE_4:
                head = name;
                body = title;
                break;
            case Style.STYLE_5:
                head = title;
                break;
            case Style.STYLE_6:
                body = text;
                break;
        }
        // Empty parts are skipped because cut returns null for them.
        if (textCut) {
            if (!head.isEmpty()) head = NewAlert.cut(head, Prefs.TITLE_MAX);
            if (!body.isEmpty()) body = NewAlert.cut(body, Prefs.MESSAGE_MAX);
        }
        return new NewAlert(head, body, getHash());
    }


    public String getName(){
        return name;
    }

    public String getTitle(){
        return title;
    }

    public String getText(){
        return text;
    }

    public int getStyle(){
        return style;
    }

    public String getPackage() {
        return pkg;
    }

    public String getHash(){
        // Uses textOrig rather than the normalised text, so the hash follows the raw input. The
        // same notification at the same time always hashes the same.
        return StringUtils.toMd5(pkg + title + textOrig + time);
    }

    @Override
    public String toString(){
        return "pkg: " + pkg + "\n" +
                "app: " + name + "\n" +
                "ticker: " + ticker + "\n" +
                "title: " + title + "\n" +
                "titleOrig: " + titleOrig + "\n" +
                "convTitle: " + convTitle +"\n" +
                "text: " + text + "\n" +
                "textOrig: " + textOrig + "\n" +
                "bigText: " + bigText + "\n" +
                "time: " + time + "\n" +
                "md5: " + getHash() + "\n";
    }


    private void initFields(String title, String text, String bigText, String convTitle){
        this.textOrig = text;
        this.titleOrig = title;
        this.bigText = (bigText !=null ? bigText : "");
        this.convTitle = convTitle;
        String sender = null;
        // "Team: Ann" with RTL off gives title "Team" and sender "Ann". A title with two or more
        // colons, or one ending in a colon, is kept whole.
        if(!isRtl && title.contains(":")) {
            String[] titleArray = title.split(":");
            if(titleArray.length == 2){
                sender = titleArray[1].trim();
                this.title = titleArray[0].trim();
                // Drops the sender when the title part already contains it, as in "Ann: Ann".
                if(this.title.contains(sender)) sender = null;
            } else{
                this.title = title;
            }
        } else {
            this.title = title;
        }
        if (bigText != null && !bigText.isEmpty()) {
            // Text already contained in bigText is replaced by bigText rather than appended, so it
            // is not spoken twice.
            if (!bigText.contains(text)) text += "\n" + bigText;
            else text = bigText;
        }
        // if the text starts with the name and delimiter, then cut them behind us
        if(text.startsWith(this.title)){
            // With title "Ann" and text "Ann: hi", this leaves ": hi", and the colon step then
            // gives "hi".
            text = text.substring(this.title.length());
            if(text.startsWith(":")) text = text.substring(1).trim();
        }
        // Re-attaches the sender taken from the title, so "hi" becomes "Ann: hi", unless the text
        // already starts with the sender.
        if(sender != null && !sender.isEmpty()
                && !text.startsWith(sender)) text = sender + ": " + text;
        this.text = text;
    }


    public String toSpeech(){
        // Builds a fresh NewAlert on every call, applying the style and cut rules each time.
        return this.getNewAlert().getMessage();
    }

}
