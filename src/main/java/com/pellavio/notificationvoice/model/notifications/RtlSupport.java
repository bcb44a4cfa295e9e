/*
 * Right-to-left options: an on/off flag, a contextual-support flag and a maximum line size that
 * stays 18 with the two-argument constructor. Noty reads the flag to skip splitting the title.
 */
package com.pellavio.notificationvoice.model.notifications;

public class RtlSupport {

    public final static int MAX_LINE_SIZE_DEF = 18;
    public boolean enable;
    public boolean contextualSupport;
    public int maxLineSize = MAX_LINE_SIZE_DEF;

    public RtlSupport(boolean enable, boolean contextualSupport) {
        this.enable = enable;
        this.contextualSupport = contextualSupport;
    }

    public RtlSupport(boolean enable, boolean contextualSupport, int maxLineSize) {
        this.enable = enable;
        this.contextualSupport = contextualSupport;
        this.maxLineSize = maxLineSize;
    }
}
