package com.pellavio.notificationvoice.model.notifications;

/**
 * Four integer codes for dispApp: DEF 0, ON 1, OFF 2, DND 3.
 */
public interface DispApp {

    int DEF = 0;
    int ON = 1;
    int OFF = 2;
    int DND = 3;

}
