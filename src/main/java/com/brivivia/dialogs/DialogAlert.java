/*
 * Shows a title-less dialog with one message and an OK button. OK closes the dialog, and when the
 * message is exactly the no-Internet text it also opens the system Wi‑Fi settings, using the
 * context given at construction.
 */
package com.brivivia.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brivivia.inverter.R;

public class DialogAlert extends Dialog implements View.OnClickListener{

    String tag = DialogAlert.class.getName();

    Context context;
    String message;
    TextView TVmessage;
    Button BTN_ok;
    Boolean wifiSettingsFlag = false;

    public DialogAlert(Context context, String message) {
        super(context);
        this.context = context;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alert_layout);

        TVmessage = findViewById(R.id.TV_message);
        BTN_ok = findViewById(R.id.BTN_ok);

        TVmessage.setText(message);

        // The match is exact and case-sensitive, so any other wording, even with extra spaces,
        // leaves the flag false and OK only closes the dialog.
        if(message.equals("Please connect with the Internet!")){
            wifiSettingsFlag = true;
        }

        BTN_ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.BTN_ok){
            dismiss();

            // Runs after dismiss and uses the constructor's context to launch the settings screen.
            if(wifiSettingsFlag){
                context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        }
    }

    public interface OnCloseApplicationListener {
        void onCloseAppListener();
    }
}
