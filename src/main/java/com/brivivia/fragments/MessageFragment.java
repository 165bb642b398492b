/*
 * Sends one chosen command by SMS to a device number passed in the arguments under "phone_no",
 * then blocks further sends behind a 45-second countdown. The send button takes the spinner
 * position, looks up the matching entry in the commandsValues array, prefixes "RMSSMS: ", passes
 * the text through Utility.EncryptDecrypt with Constants.keySize and sends it once SEND_SMS
 * permission is held. Views, the phone number and the timer are held in static fields, which lets
 * the static cancelTimer restore the button and hide the counter without an instance.
 * onDestroyView cancels any running countdown.
 */
package com.brivivia.fragments;

import android.Manifest;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivivia.inverter.MainActivity;
import com.brivivia.inverter.R;
import com.brivivia.services.SmsListener;
import com.brivivia.util.Constants;
import com.brivivia.util.Utility;

import static android.content.ContentValues.TAG;

public class MessageFragment extends Fragment {
    /**
     * These static references are reassigned in every onCreateView, so they point at the views of
     * the most recently created instance.
     */
    public static ListView lv_Message;
    public static FragmentManager mFragmentManager;
    public static ImageView DIAG_BTN_NO;
    public static ImageView smsNotify;
    public static TextView tv_seconds;
    public static LinearLayout LL_seconds;
    public static LinearLayout LL_Counter;
    public static TextView tv_retry;
    public static String phone_no = "";
    /**
     * Null until the first send; each startTimer replaces it with a new timer.
     */
    public static CountDownTimer cTimer;
    Spinner DIAG_NO_CMD;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_message, null);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Bundle bundle = this.getArguments();
        // Being static, phone_no keeps its previous value when the fragment is created without
        // arguments.
        if (bundle != null) {
            phone_no = bundle.getString("phone_no");
        }
        mFragmentManager = getActivity().getSupportFragmentManager();
        DIAG_BTN_NO = view.findViewById(R.id.DIAG_BTN_NO);
        smsNotify = view.findViewById(R.id.smsNotify);
        lv_Message = view.findViewById(R.id.lv_Message);
        DIAG_NO_CMD = view.findViewById(R.id.DIAG_NO_CMD);
        LL_seconds = view.findViewById(R.id.LL_seconds);
        LL_Counter = view.findViewById(R.id.LL_Counter);
        tv_seconds = view.findViewById(R.id.tv_seconds);
        tv_retry = view.findViewById(R.id.tv_retry);
        DIAG_BTN_NO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position indexes commandsValues, so the spinner entries and that array must
                // share order and length; with nothing selected the position is -1 and the lookup
                // throws.
                int position = DIAG_NO_CMD.getSelectedItemPosition();
                int keySize = Constants.keySize;
                String rmcommand = Utility.EncryptDecrypt("RMSSMS: " + getResources().getStringArray(R.array.commandsValues)[position], keySize );
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.SEND_SMS)
                        != PackageManager.PERMISSION_GRANTED) {
                    // When the permission is missing this tap only requests it (request code 123)
                    // and sends nothing; the user must tap again after granting.
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.SEND_SMS},
                            123);
                } else {
                    Utility.sendSMSMessage(getActivity(), phone_no, rmcommand);
                    smsNotify.setImageResource(R.drawable.error);
                    Log.e(TAG, "onClick: ");
                    LL_seconds.setVisibility(View.VISIBLE);
                    LL_Counter.setVisibility(View.VISIBLE);
                    // The button is hidden and disabled so a command cannot be resent during the
                    // countdown; onFinish or cancelTimer bring it back.
                    DIAG_BTN_NO.setVisibility(View.GONE);
                    DIAG_BTN_NO.setEnabled(false);
                    DIAG_BTN_NO.setClickable(false);
                    startTimer();
                }

            }
        });

        //When click on back button
        MainActivity.iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses MainActivity's own fragment manager and restores the Devices title and
                // refresh icon; this listener replaces whatever an earlier screen set on the
                // shared back icon.
                MainActivity.mFragmentManager.beginTransaction().replace(R.id.containerView, new FragmentDevicesList()).commit();
                MainActivity.TV_title.setText("Devices");
                MainActivity.IV_refresh.setVisibility(View.VISIBLE);
            }
        });

        return view;
    }

    private void stopSMSService() {
        // Disables the SmsListener component at package level so it stops receiving broadcasts
        // until re-enabled; DONT_KILL_APP keeps the running process alive through the change.
        ComponentName receiver = new ComponentName(getActivity(), SmsListener.class);
        PackageManager pm = getActivity().getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    // create Timer
    void startTimer() {
        // Counts down 45000 ms, ticking every 1000 ms.
        cTimer = new CountDownTimer(45000, 1000) {
            public void onTick(long millisUntilFinished) {
                tv_retry.setText("Please wait");
                // Integer division truncates, e.g. 44987 ms left shows "44".
                tv_seconds.setText(String.valueOf(millisUntilFinished / 1000));
            }

            // Unlike cancelTimer, this leaves the counter layouts visible, showing "0" and the
            // retry prompt.
            public void onFinish() {
                DIAG_BTN_NO.setEnabled(true);  //enable the button
                DIAG_BTN_NO.setClickable(true);
                DIAG_BTN_NO.setVisibility(View.VISIBLE);
                tv_seconds.setText("0");
                tv_retry.setText("Please try again");

            }
        };
        cTimer.start();
    }

    // cancel timer
    public static void cancelTimer() {
        // The view fields used below must already have been set by onCreateView, or these calls
        // throw NullPointerException.
        if (cTimer != null)
            cTimer.cancel();

        LL_Counter.setVisibility(View.GONE);
        LL_seconds.setVisibility(View.GONE);
        DIAG_BTN_NO.setEnabled(true);
        DIAG_BTN_NO.setClickable(true);
        DIAG_BTN_NO.setVisibility(View.VISIBLE);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // a countdown left running would keep updating the views of a screen that is gone
        if (cTimer != null) {
            cTimer.cancel();
        }
    }
}
