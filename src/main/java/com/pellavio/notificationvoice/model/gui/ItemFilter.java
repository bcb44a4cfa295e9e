/*
 * Declares two integer filter constants: ALL as 0 and SELECTED as 1.
 */
package com.pellavio.notificationvoice.model.gui;

public interface ItemFilter {
    int ALL = 0;
    int SELECTED = 1;
}
