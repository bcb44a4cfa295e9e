/*
 * Keeps only a Noty's hash and package, both read once in the constructor.
 */
package com.pellavio.notificationvoice.model.notifications;

public class UsedNoty {
    private String hash;
    private String pkg;

    public UsedNoty(Noty noty) {
        this.hash = noty.getHash();
        this.pkg = noty.getPackage();
    }

    public String getHash() {
        return hash;
    }

    public String getPackage() {
        return pkg;
    }
}
