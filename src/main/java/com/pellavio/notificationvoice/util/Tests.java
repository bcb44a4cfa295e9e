package com.pellavio.notificationvoice.util;

import android.app.Notification;
import android.util.Log;

import com.pellavio.notificationvoice.model.dnd.DNDTime;
import com.pellavio.notificationvoice.model.dnd.Time;

/**
 * Self-checks that need no Context; each result is logged.
 */
public class Tests {
    private static final String TAG = "Tests";

    public static void testAll() {
        check("time parse", new Time("8:05").toInt() == 805 && new Time("805").toInt() == 0);
        check("dnd off", !new DNDTime(false, "0:00", "23:59").isDND());
        check("dnd all day", new DNDTime(true, "0:00", "23:59").isDND());
        check("md5", StringUtils.toMd5("").equals("d41d8cd98f00b204e9800998ecf8427e"));
        check("flag", Utils.isFlag(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL,
                Notification.FLAG_ONGOING_EVENT) && !Utils.isFlag(0, Notification.FLAG_ONGOING_EVENT));
        check("equals", Utils.equals("b", new String[]{"a", "b"}) && !Utils.equals("c", new String[]{"a"}));
    }

    private static void check(String name, boolean ok) {
        Log.d(TAG, name + ": " + (ok ? "ok" : "FAILED"));
    }
}
