/*
 * Pairs a device name with its hw value, both set by the constructor.
 */
package com.pellavio.notificationvoice.model.bt;

public class BtDevice {
    public String name = "";
    public String hw = "";

    public BtDevice(String hw, String name) {
        this.hw = hw;
        this.name = name;
    }
}
