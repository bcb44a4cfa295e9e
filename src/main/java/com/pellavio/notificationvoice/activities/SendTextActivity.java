/*
 * Lets the user write and send a one-off notification. The title and text fields are capped by
 * Prefs.TITLE_MAX and Prefs.MESSAGE_MAX and filled with the last sent pair. Send builds a Noty
 * under the app name with the chosen style, passes it to AppActivity.sendNewAlert, stores the pair
 * in Prefs and closes; Close leaves without sending or saving.
 */
package com.pellavio.notificationvoice.activities;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pellavio.notificationvoice.R;
import com.pellavio.notificationvoice.model.notifications.Noty;
import com.pellavio.notificationvoice.model.notifications.Style;
import com.pellavio.notificationvoice.parts.Prefs;
import com.pellavio.notificationvoice.util.Utils;

public class SendTextActivity extends AppCompatActivity {

    private TextView title;
    private TextView text;
    private Spinner styleSpinner;
    private Prefs prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_text);
        prefs = new Prefs(this);
        title = findViewById(R.id.title_msg);
        text = findViewById(R.id.text_msg);
        // LengthFilter blocks input past the limit, so typed or pasted text is cut off at the
        // maximum length.
        InputFilter[] filterTitle = new InputFilter[1];
        InputFilter[] filterText = new InputFilter[1];
        filterTitle[0] = new InputFilter.LengthFilter(Prefs.TITLE_MAX);
        filterText[0] = new InputFilter.LengthFilter(Prefs.MESSAGE_MAX);
        title.setFilters(filterTitle);
        text.setFilters(filterText);
        title.setText(prefs.msgTitle);
        text.setText(prefs.msgText);
        styleSpinner = findViewById(R.id.spinner2);
        final Button btnClose = findViewById(R.id.close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        final Button btnSend = findViewById(R.id.send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendAlert();
            }
        });
    }

    private void sendAlert()
    {
        String mTitle = Utils.toString(title.getText(), prefs);
        String mText = Utils.toString(text.getText(), prefs);
        // Spinner positions are styles shifted by one, so position 2 gives style 1. If the result
        // is Style.DEFAULT, the style saved in Prefs is used instead.
        int notyStyle = styleSpinner.getSelectedItemPosition() - 1;
        if(notyStyle == Style.DEFAULT) notyStyle = prefs.style;
        Noty noty = new Noty(getString(R.string.app_name), mTitle, mText, null, notyStyle, prefs);
        AppActivity.sendNewAlert(this, noty);
        // The converted title and text are saved after sending, so the next time the screen opens
        // it starts with them.
        prefs.msgTitle = mTitle;
        prefs.msgText = mText;
        prefs.save();
        finish();
    }
}
