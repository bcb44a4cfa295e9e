/*
 * Checks that the Boot receiver, on ACTION_BOOT_COMPLETED, asks to start Service. Robolectric
 * records the started intent, and the test compares that intent's component class name.
 */
package com.pellavio.notificationvoice.services;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Test
    public void bootCompletedStartsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        new Boot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
