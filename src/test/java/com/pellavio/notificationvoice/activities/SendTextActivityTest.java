/*
 * Checks that the send screen passes its title, text and chosen style to the running speech
 * service, which speaks them, and that a new instance of the screen shows the last title and text
 * again.
 */
package com.pellavio.notificationvoice.activities;

import android.widget.EditText;
import android.widget.Spinner;

import com.pellavio.notificationvoice.R;
import com.pellavio.notificationvoice.model.notifications.Style;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import static com.pellavio.notificationvoice.TestSupport.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SendTextActivityTest {

    @Test
    public void sentMessageIsSpokenInTheChosenStyleAndShownAgain() {
        // The service is started before the activity so the sent message has an engine to go to,
        // and the returned shadow is read for the spoken text.
        ShadowTextToSpeech tts = startService();
        SendTextActivity activity = Robolectric.buildActivity(SendTextActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.title_msg)).setText("Ann");
        ((EditText) activity.findViewById(R.id.text_msg)).setText("Call me");
        ((Spinner) activity.findViewById(R.id.spinner2)).setSelection(Style.STYLE_1 + 1);
        activity.findViewById(R.id.send).performClick();
        idle();
        // In the expected line the title and the text are joined by a period and three spaces.
        assertEquals("Ann.   Call me", tts.getLastSpokenText());

        // This second instance is built from scratch, so the old inputs can only come from state
        // kept beyond the first activity.
        activity = Robolectric.buildActivity(SendTextActivity.class).setup().get();
        assertEquals("Ann", ((EditText) activity.findViewById(R.id.title_msg)).getText().toString());
        assertEquals("Call me", ((EditText) activity.findViewById(R.id.text_msg)).getText().toString());
    }
}
