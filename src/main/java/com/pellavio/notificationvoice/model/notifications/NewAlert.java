/*
 * Holds the text to speak for a notification, with head and body joined by a period and three
 * spaces, plus the hash of its source notification. cut trims text to a byte budget before the two
 * are joined.
 */
package com.pellavio.notificationvoice.model.notifications;

import android.text.TextUtils;

public class NewAlert {
    private String message;
    private String notyHash;

    public  NewAlert(String head, String body, String hash){
        this.message = getMessage(head, body);
        this.notyHash = hash;
    }

    private String getMessage(String head, String body){
        // An empty head still leaves the separator, so ("", "Hi") gives ".   Hi".
        return head + ".   " +  body;
    }

    public String getMessage() {
        return message;
    }

    public String getHash(){
        return notyHash;
    }

    // обрезает строку так, чтобы её длина в байтах не превышала maxLenInBytes
    static String cut(String value, int maxLenInBytes){
        // Returns null for null or empty input, or for a non-positive limit.
        if (TextUtils.isEmpty(value) || maxLenInBytes <= 0) return null;
        byte[] bytes = value.getBytes();
        if (bytes.length <= maxLenInBytes) return value;
        int len = value.length();
        // Grows the prefix one character at a time. With a limit of 5 and a three-letter Cyrillic
        // word at 2 bytes per letter in UTF-8, the 3-letter prefix is 6 bytes, so the 2-letter
        // prefix is returned.
        for(int i=0; i<=len; i++){
            String subS = value.substring(0,i);
            int byteLen = subS.getBytes().length;
            if(byteLen > maxLenInBytes){
                if(i!=0) return value.substring(0,i-1); else return subS;
            }
            if(byteLen == maxLenInBytes) return subS;
        }
        return null;
    }
}
