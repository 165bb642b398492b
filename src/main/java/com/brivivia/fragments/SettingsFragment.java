/*
 * Builds a settings screen that shows how many inverter records and pending files are stored
 * locally, and that lets the user send one-off or recurring SMS status messages, toggle auto-sync,
 * delete local data, open the firmware screens, and move one inverter's log file to or from the
 * device. onCreateView opens dbManager, restores saved preferences and wires every button. The
 * update button starts two uploads at once: files in the inv folder go over FTP through PushFile,
 * and database records go as JSON through ConnectionTask, whose reply comes back in
 * OnJSONResponse. Each log action starts a Log_File_Upload_Download task and a polling thread that
 * watches a shared Constants flag, while checkDialog's 15-second timeout competes with that thread
 * to dismiss the same dialog field. Recurring SMS state lives in static fields, so a single sender
 * thread is steered only by updateSMSThreadFlag and the saved Minutes and MobNo preferences.
 */
package com.brivivia.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivivia.dialogs.DialogDelete;
import com.brivivia.inverter.R;
import com.brivivia.models.ModelCommunication;
import com.brivivia.services.MainService;
import com.brivivia.util.ConnectionTask;
import com.brivivia.util.Constants;
import com.brivivia.util.DBManager;
import com.brivivia.util.Log_File_Upload_Download;
import com.brivivia.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONObject;

/**
 * Implements DeleteActionListener so the delete confirmation dialog can call back into
 * onDeleteAction, and JSONResponseListener so the result of the record push reaches
 * OnJSONResponse.
 */
public class SettingsFragment extends Fragment implements DialogDelete.DeleteActionListener, ConnectionTask.JSONResponseListener {

    Switch S_autoSync;
    ImageView IV_deleteData, IV_updateData, IV_downloadOTA, IV_uploadOTA, iv_download, iv_push, iv_view;
    EditText IV_eTextNum, IV_Minutes;
    CheckBox chkRecurring;
    ImageView IV_sendSMS;
    /**
     * IV_UplaodedRecord shows the number of stored inverter records and IV_Files shows the number
     * of entries in the inv folder waiting for FTP upload.
     */
    TextView IV_UplaodedRecord, IV_Files;
    SharedPreferences prefs;
    /**
     * One shared editor, reassigned from prefs.edit() before each write and committed at once.
     */
    SharedPreferences.Editor editor;
    /**
     * Shared by the three log buttons, both polling threads and checkDialog; each new log action
     * overwrites it, so later checks act on the latest dialog.
     */
    ProgressDialog dialog;

    /**
     * Opened once in onCreateView and kept open for getInverterIp and PushFile; onDeleteAction and
     * OnJSONResponse each open and close their own instance instead.
     */
    private DBManager dbManager;
    FragmentManager mFragmentManager;

    String TAG = "SettingsActivity";
    String LOG_TAG = "FTP";
    private ProgressDialog mDialog;
    Activity activity;

    /**
     * Hold the most recent download and upload polling threads; they are only assigned and
     * started.
     */
    Thread threadUpdate, threadUpdate1;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.activity_settings, null);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mFragmentManager = getActivity().getSupportFragmentManager();

        IV_deleteData = view.findViewById(R.id.IV_deleteData);
        IV_updateData = view.findViewById(R.id.IV_updateData);
        IV_downloadOTA = view.findViewById(R.id.IV_downloadOTA);
        IV_uploadOTA = view.findViewById(R.id.IV_uploadOTA);
        iv_download = view.findViewById(R.id.IV_downloadlogfile);
        iv_push = view.findViewById(R.id.IV_uploadlogfile);
        iv_view = view.findViewById(R.id.IV_viewlogfile);

        S_autoSync = view.findViewById(R.id.S_autoSync);
        IV_UplaodedRecord = view.findViewById(R.id.IV_UplaodedRecord);
        IV_Files = view.findViewById(R.id.IV_Files);
        activity = getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        chkRecurring = view.findViewById(R.id.recurringCHK);
        IV_Minutes = view.findViewById(R.id.IV_reccuringMinutes);
        IV_sendSMS = view.findViewById(R.id.IV_sendMessage);
        IV_eTextNum = view.findViewById(R.id.IV_txtMobNum);
        dbManager = new DBManager(getActivity());
        dbManager.open();
        // The count is written only when above zero; with no rows the label keeps its layout text.
        Cursor cursor = dbManager.fetchAllInvertersData();
        if (cursor.getCount() > 0) {
            IV_UplaodedRecord.setText("" + cursor.getCount());
        }
        cursor.close();

        // Creates the inv folder on first use, so the listFiles count below runs on an existing
        // directory; File.listFiles returns null for a missing one.
        if (!(new File(view.getContext().getFilesDir() + "/inv").exists())) {
            (new File(view.getContext().getFilesDir() + "/inv")).mkdir();
        }
        IV_Files.setText("" + (new File(getActivity().getFilesDir() + "/inv")).listFiles().length);
        // Minutes is stored as a string with "0" as default, and the recurring checkbox starts
        // from the last saved state.
        IV_eTextNum.setText(prefs.getString("MobNo", ""));
        IV_Minutes.setText("" + prefs.getString("Minutes", "0"));
        chkRecurring.setChecked(prefs.getBoolean("recurringChk", false));

        // Built once and reused by every push: PushFile shows it from its background thread
        // through runOnUiThread, steps it per file, and dismisses it in onPostExecute. It cannot
        // be cancelled, so the user cannot close it while files are going out.
        upPD = new ProgressDialog(getActivity());
        upPD.setIcon(R.drawable.splash_icon);
        upPD.setTitle("Uploading Files...");
        upPD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        upPD.setCanceledOnTouchOutside(false);
        upPD.setCancelable(false);

        IV_sendSMS.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The body is built from the Constants values as they stand at click time, in the
                // same format the recurring sender uses.
                String smsBody = "Solar Power: " + Constants.SP + "\n";
                smsBody = smsBody + "Grid Volt: " + Constants.GV + "\n";
                smsBody = smsBody + "Output Load: " + Constants.OL + "\n";
                smsBody = smsBody + "Battery Status: " + Constants.BS;


                sendSMSMessage(IV_eTextNum.getText().toString(), smsBody);

                // The number is saved after the send, so the recurring sender, which reads MobNo
                // from prefs, uses the last number typed.
                editor = prefs.edit();
                editor.putString("MobNo", IV_eTextNum.getText().toString());
                editor.commit();
            }
        });

        chkRecurring.setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {

                // Recurring sends are enabled only when the box is checked, Minutes is neither
                // blank nor "0", and a number is present. For example, with Minutes "5", a number
                // entered and the box checked, the flag turns true and a sender is started if none
                // exists. Any other combination saves false and clears the flag.
                if (!IV_Minutes.getText().toString().trim().equals("")
                        && chkRecurring.isChecked() && !IV_Minutes.getText().toString().trim().equals("0")
                        && !IV_eTextNum.getText().toString().trim().equals("")) {

                    editor = prefs.edit();
                    editor.putBoolean("recurringChk", true);
                    editor.commit();
                    updateSMSThreadFlag = true;
                    // threadSMS is static, so only the first enable creates a sender thread; later
                    // toggles only flip updateSMSThreadFlag for the thread that already runs.
                    if (threadSMS == null) {
                        sendRecurringSMSUpdates();
                    }
                } else {
                    editor = prefs.edit();
                    editor.putBoolean("recurringChk", false);
                    editor.commit();
                    updateSMSThreadFlag = false;
                }

                // Validation runs after the preference is written. setChecked(false) does not fire
                // this click listener, so unchecking here does not loop back.
                if (IV_Minutes.getText().toString().trim().equals("")
                        || IV_Minutes.getText().toString().trim().equals("0")) {
                    IV_Minutes.setError("Required");
                    chkRecurring.setChecked(false);
                }
                // getting error if empty
                if (IV_eTextNum.getText().toString().trim().equals("")) {
                    IV_eTextNum.setError("Mobile# is Required");
                    chkRecurring.setChecked(false);
                }


            }
        });
        // Any edit to Minutes stops recurring sends and unchecks the box, so a new interval
        // applies only after the user checks it again. Blank or "0" is not saved, so clearing a
        // saved "5" leaves "5" in prefs.
        IV_Minutes.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                if (!IV_Minutes.getText().toString().trim().equals("") && !IV_Minutes.getText().toString().trim().equals("0")) {
                    editor = prefs.edit();
                    editor.putString("Minutes", IV_Minutes.getText().toString());
                    editor.commit();
                }
                updateSMSThreadFlag = false;
                chkRecurring.setChecked(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The number is saved on every keystroke, including when the field becomes empty, and
        // recurring sends stop until the box is checked again.
        IV_eTextNum.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                editor = prefs.edit();
                editor.putString("MobNo", IV_eTextNum.getText().toString());
                editor.commit();

                updateSMSThreadFlag = false;
                chkRecurring.setChecked(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // AUTO_SYNC is stored as the string "true" or "false"; null or any other value leaves the
        // switch at its layout default. The change listener is attached further down, so setting
        // the switch here does not save the value again.
        String auto_sync = Utility.getPreferencesValue(getActivity(), Constants.AUTO_SYNC);
        if (auto_sync != null) {
            if (auto_sync.equals("true")) {
                S_autoSync.setChecked(true);
            }
        }


        // Swaps the screen in containerView for the firmware file list fragment without adding a
        // back-stack entry.
        IV_uploadOTA.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragmentManager.beginTransaction().replace(R.id.containerView, new FirmwareFileListFragment()).commit();
            }
        });

        IV_downloadOTA.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragmentManager.beginTransaction().replace(R.id.containerView, new UploadFirmwareFragment(getActivity())).commit();
            }
        });

        // Asks for confirmation first; confirming makes DialogDelete call onDeleteAction on this
        // fragment.
        IV_deleteData.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String message = "All local inverters data will be deleted. Are you sure?";
                DialogDelete dialogDelete = new DialogDelete(SettingsFragment.this, message);
                // Clears the window background so that only the dialog layout's own drawing shows.
                dialogDelete.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialogDelete.show();
            }
        });


        // Starts both uploads back to back; the FTP push runs as an AsyncTask and the record push
        // as a ConnectionTask, and neither waits for the other.
        IV_updateData.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pushtoCloud();
                proceedData();
            }
        });

        S_autoSync.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    Utility.savePreferences(getActivity(), new ModelCommunication(Constants.AUTO_SYNC, "true"));
                } else {
                    Utility.savePreferences(getActivity(), new ModelCommunication(Constants.AUTO_SYNC, "false"));
                }
            }
        });

        iv_download.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {


                // The log lives at filesDir/log/<currInverter>_log.txt; if it is already there, no
                // download is started.
                File logFile = new File(getActivity().getFilesDir() + "/log", Constants.currInverter + "_log.txt");
                if (logFile.exists()) {
                    Toast.makeText(getActivity(), "File is already downloaded", Toast.LENGTH_SHORT).show();

                } else {

                    // The dialog is assigned after the poller starts, but the poller only reads it
                    // inside a runnable posted to the UI thread, which runs after this click
                    // handler returns, so it sees the new dialog.
                    new Log_File_Upload_Download(getActivity(), getActivity(), getInverterIp(), Constants.currInverter + "_log.txt", "download").execute();
                    downloadThread(true);
                    dialog = ProgressDialog.show(getActivity(), "Downloading", "Please wait ...", true);
                    // Arms the 15-second timeout that dismisses the dialog if no result has
                    // arrived.
                    checkDialog();
                }

            }
        });

        iv_push.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Upload runs without checking for a local copy and always uses the upload flag
                // poller.
                new Log_File_Upload_Download(getActivity(), getActivity(), getInverterIp(), Constants.currInverter + "_log.txt", "upload").execute();
                uploadThread();
                dialog = ProgressDialog.show(getActivity(), "Uploading", "Please wait ...", true);
                checkDialog();
            }
        });


        iv_view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Shows a local copy at once if present; otherwise it fetches it in "view" mode
                // and polls with flag false, so no download toast appears.
                final File outPutFile = new File(getActivity().getFilesDir() + "/log", Constants.currInverter + "_log.txt");


                if (outPutFile.exists()) {

                    // The click already runs on the UI thread, so runOnUiThread runs this runnable
                    // immediately.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {


                            final Dialog dialog = new Dialog(activity);
                            dialog.setContentView(R.layout.file_preview);
                            dialog.setTitle("LOG File");

                            dialog.getActionBar();
                            TextView textView = dialog.findViewById(R.id.tv_message);
                            textView.setMovementMethod(new ScrollingMovementMethod());

                            dialog.show();
                            // Reads the whole file line by line on the UI thread and adds a
                            // newline after each line, including the last.
                            StringBuffer sb = new StringBuffer();
                            String line = null;
                            BufferedReader fileLoad;
                            try {
                                fileLoad = new BufferedReader(new FileReader(outPutFile));
                                while ((line = fileLoad.readLine()) != null) {
                                    sb.append(line).append("\n");
                                }
                                textView.setText(sb);
                                fileLoad.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    });


                } else {
                    new Log_File_Upload_Download(getActivity(), getActivity(), getInverterIp(), Constants.currInverter + "_log.txt", "view").execute();
                    downloadThread(false);
                    dialog = ProgressDialog.show(getActivity(), "Loading", "Please wait ...", true);
                    checkDialog();
                }


            }
        });


        return view;
    }


    /**
     * Polls Constants.download_success from a new thread; flag controls only whether the success
     * toast appears.
     */
    public void downloadThread(final Boolean flag) {
        final Runnable poller = new Runnable() {

            public void run() {
                // A poll that starts with the flag already false exits at once, so the flag must
                // be true when a transfer begins.
                while (Constants.download_success) {
                    // Holding this runnable's monitor is required for wait(100); calling wait
                    // without it throws IllegalMonitorStateException.
                    synchronized (this) {


                        try {

                            // Wait 100 ms, then check the result on the UI thread
                            wait(100);
                            activity.runOnUiThread(new Runnable() {
                                public void run() {

                                    // The flag is checked again on the UI thread. Once it reads
                                    // false, it is set back to true, which is the state the next
                                    // poll expects when it starts.
                                    if (!Constants.download_success) {
                                        Constants.download_success = true;
                                        dialog.dismiss();
                                        if (flag) {
                                            Toast.makeText(getActivity(), "File downloaded successfully", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                }

                            });
                        } catch (Exception e) {

                        }
                    }
                }

            }

        };

        threadUpdate = new Thread(poller);
        threadUpdate.start();

    }

    /**
     * Same polling scheme as downloadThread, but on Constants.upload_success, and it always shows
     * the success toast.
     */
    public void uploadThread() {
        final Runnable poller = new Runnable() {

            public void run() {
                while (Constants.upload_success) {
                    synchronized (this) {


                        try {

                            // Wait 100 ms, then check the result on the UI thread
                            wait(100);
                            activity.runOnUiThread(new Runnable() {
                                public void run() {

                                    if (!Constants.upload_success) {
                                        Constants.upload_success = true;
                                        dialog.dismiss();
                                        Toast.makeText(getActivity(), "File uploaded successfully", Toast.LENGTH_SHORT).show();
                                    }

                                }

                            });
                        } catch (Exception e) {

                        }
                    }
                }

            }

        };

        threadUpdate1 = new Thread(poller);
        threadUpdate1.start();

    }


    /**
     * The Handler binds to the calling thread's looper, the UI thread for every caller here. After
     * 15000 ms it checks whatever dialog the field holds then; if it is still showing, the
     * transfer is treated as timed out.
     */
    public void checkDialog() {
        new Handler().postDelayed(new Runnable() {
            public void run() {


                try {
                    // Exceptions here are printed and not rethrown, so the delayed callback cannot
                    // crash the looper.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        Toast.makeText(getActivity(), "Please try again later..", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, 15000);
    }

    /**
     * Static, so the sender thread and its on/off flag are shared by every instance of this
     * fragment; the flag is volatile because the sender thread reads it while UI listeners write
     * it.
     */
    static Thread threadSMS;
    static volatile Boolean updateSMSThreadFlag = false;

    /**
     * Starts the single recurring sender. Each pass with the flag set posts one SMS to the UI
     * thread and then sleeps for the saved interval, and the flag is read again after each sleep.
     */
    public void sendRecurringSMSUpdates() {
        final Runnable poller = new Runnable() {

            public void run() {
                // Keeps polling; sends an SMS and sleeps for the configured minutes while the flag is set
                while (true) {
                    if (updateSMSThreadFlag) {
                        synchronized (this) {
                            try {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {

                                        String smsBody = "Solar Power: " + Constants.SP + "\n";
                                        smsBody = smsBody + "Grid Volt: " + Constants.GV + "\n";
                                        smsBody = smsBody + "Output Load: " + Constants.OL + "\n";
                                        smsBody = smsBody + "Battery Status: " + Constants.BS;

                                        sendSMSMessage(prefs.getString("MobNo", ""), smsBody);

                                    }
                                });

                                // Minutes is read again on every cycle, so a newly saved value
                                // applies to the next sleep: "5" gives 5 × 1000 × 60 = 300000 ms.
                                // The product is an int, so values above 35791 overflow to a
                                // negative number and Thread.sleep throws; that exception, and a
                                // parse error, land in the empty catch and the pass ends without
                                // sleeping.
                                Thread.sleep((Integer.parseInt(prefs.getString("Minutes", "0")) * 1000 * 60));
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            }
        };

        threadSMS = new Thread(poller);
        threadSMS.start();
    }

    /**
     * Collects the stored records as one string through MainService and hands it to uploadData.
     */
    private void proceedData() {
        uploadData(MainService.fetchInverterDataRecords(getActivity()));
    }

    /**
     * An empty string sends nothing. Otherwise the data goes out as the single parameter
     * inverter_data to API_PUSH_IVERTER_DATA, and the reply reaches OnJSONResponse.
     */
    private void uploadData(String data) {

        if (!data.equals("")) {
            Log.e("check", "Uploading");
            List<ModelCommunication> dataList = new ArrayList<ModelCommunication>();
            try {
                dataList.add(new ModelCommunication("inverter_data", data));

                new ConnectionTask(SettingsFragment.this, dataList, true).execute(Constants.API_PUSH_IVERTER_DATA);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    }


    private void pushtoCloud() {
        new PushFile().execute();
    }


    /**
     * Built in onCreateView, which must run before any PushFile executes.
     */
    ProgressDialog upPD;

    /**
     * doInBackground runs the FTP upload off the UI thread and stores the outcome in
     * filesUploaded, which onPostExecute then reads on the UI thread.
     */
    public class PushFile extends AsyncTask<Object, Object, Object> {
        Boolean filesUploaded = false;

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Only a push that went through trims the stored records, through the screen's open
            // dbManager, which stays open for the next push and the log buttons.
            if (filesUploaded) {
                dbManager.deleteInvertersLimitedData();
            }

            // Dismissed in every case, whether or not it was shown. The file count is then
            // refreshed because uploaded files have been deleted locally.
            upPD.dismiss();
            if (getActivity() != null && getActivity().getFilesDir() != null) {
                IV_Files.setText("" + (new File(getActivity().getFilesDir() + "/inv")).listFiles().length);
            }
            if (getActivity() != null && filesUploaded) {
                Toast.makeText(getActivity(), "Local files pushed to cloud", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object... arg0) {
            // Host, user, password and folder all come from Constants. The returned value reflects
            // only the last storeFile call: with three files where only the last one stores, it is
            // true.
            Boolean filesUploadedCopy = uploadFiletoFTP(Constants.hostname, Constants.username, Constants.password, Constants.workingdirectory);
            if (filesUploadedCopy) {
                filesUploaded = filesUploadedCopy;
                Log.e(LOG_TAG, "Congratulations! File is uploaded");
            } else {
                Log.e(LOG_TAG, "Error! File is not Uploaded");
            }
            return null;
        }

        private Boolean uploadFiletoFTP(String hostname, String username,
                                        String pass, String workingdirectory) {

            // Stays false when the connection fails, the fragment is detached, or the inv folder
            // is empty.
            Boolean status = false;

            FTPClient ftpClient = new FTPClient();            //get the instance of ftpclient
            FileInputStream fis = null;
            try {
                Log.e(LOG_TAG, hostname);
                Log.e(LOG_TAG, username);
                Log.e(LOG_TAG, workingdirectory);

                // Connects on the standard FTP control port 21. Passive mode, set after login,
                // makes the client open each data connection itself.
                ftpClient.connect(hostname, 21);
                ftpClient.login(username, pass);                //to login
                ftpClient.enterLocalPassiveMode();            //set the passive mode
                boolean changedStatus = ftpClient.changeWorkingDirectory(workingdirectory);
                Log.e(LOG_TAG, "Working directory changed: " + changedStatus);


                // The background work may run after the fragment has left its activity; in that
                // case no file is sent and logout is skipped, but finally still disconnects.
                if (getActivity() != null && getActivity().getFilesDir() != null) {

                    File destFile = new File(getActivity().getFilesDir() + "/inv");
                    if (destFile.listFiles().length > 0) {
                        Log.e(LOG_TAG, "Lenght of files is: " + String.valueOf(destFile.listFiles().length));

                        // The progress dialog is shown only when there is at least one file to
                        // send.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                upPD.show();
                            }
                        });

                        File srcFile = null;
                        String newFileName = "";
                        // The step is 100 / totalFiles in integer division: 3 files add 33 each
                        // and end at 99, and more than 100 files add 0 per file.
                        int totalFiles = destFile.listFiles().length;
                        for (File element : destFile.listFiles()) {

                            if (element.isFile()) {
                                newFileName = element.getName();
                            }
                            Log.e(LOG_TAG, "Name of file is " + element.getName());
                            String cwd = ftpClient.printWorkingDirectory();
                            Log.e(LOG_TAG, cwd);
                            srcFile = new File(getActivity().getFilesDir() + "/inv", newFileName);
                            // fis is declared outside the loop so that finally can close it if
                            // storeFile throws.
                            fis = new FileInputStream(srcFile);
                            // Upload under a temporary name first
                            String uploadFileName = ((newFileName.split("_")[0]).replace(".txt", "")) + "_Uploading.txt";
                            // Both a local name such as 12_data.txt and one such as 12.txt give
                            // the temporary remote name 12_Uploading.txt; the part before the
                            // first underscore, with .txt removed, is treated as the record key.
                            Log.e(LOG_TAG, "Name of file to upload is " + uploadFileName);
                            status = ftpClient.storeFile(uploadFileName, fis);
                            fis.close();
                            Log.e(LOG_TAG, "Status of upload is " + status);


                            final int totalCount = totalFiles;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    upPD.incrementProgressBy(100 / totalCount);
                                }
                            });
                            if (status) {
                                // One Date feeds both the database stamp and the remote name, so
                                // they match. File 12 ends up as 12, followed by the 14-digit
                                // yyyyMMddHHmmss stamp, then _INV_UP.txt. The key must parse as an
                                // int for the database update.
                                Date c = new Date();
                                SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                                SimpleDateFormat df_uploaded = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
                                dbManager.updateInverterFileUploadDate(Integer.parseInt((newFileName.split("_")[0]).replace(".txt", "")), "1", df_uploaded.format(c));


                                // Rename the uploaded file with a timestamp suffix
                                ftpClient.rename(uploadFileName, ((newFileName.split("_")[0]).replace(".txt", "")) + df.format(c) + "_INV_UP.txt");
                                // The local file is deleted only after its store succeeded, so a
                                // file that failed stays in inv for the next push.
                                srcFile.delete();
                            }
                        }
                    }
                    ftpClient.logout();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed again here in case storeFile threw before its own close;
                // closing an already closed FileInputStream has no effect.
                try {
                    if (fis != null) {
                        fis.close();
                    }
                    ftpClient.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return status;
        }


    }


    /**
     * Uses its own DBManager, opened and closed around the delete; the record and file counters on
     * screen are not refreshed.
     */
    @Override
    public void onDeleteAction() {
        DBManager dbManager = new DBManager(getActivity());
        dbManager.open();
        dbManager.deleteInvertersData();
        dbManager.close();
    }

    /**
     * Every SMS, one-off or recurring, goes through Utility with the activity captured in
     * onCreateView.
     */
    protected void sendSMSMessage(String Mob, String Msg) {
        Utility.sendSMSMessage(activity, Mob, Msg);
    }

    /**
     * Expects the response to be a JSON string. Only "status" equal to "true" trims the stored
     * records, resets the record counter to 0 and toasts the server's "response" text; a cast or
     * parse error is only logged.
     */
    @Override
    public void OnJSONResponse(Object response) {

        try {
            String result = (String) response;
            Log.e(TAG, result);
            JSONObject object = new JSONObject(result);
            if (object.getString("status").equals("true")) {
                DBManager dbManager = new DBManager(getActivity());
                dbManager.open();
                dbManager.deleteInvertersLimitedData();
                dbManager.close();
                IV_UplaodedRecord.setText("0");
                Toast.makeText(getActivity(), object.getString("response"), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {

            Log.e(TAG, e.toString());

        }

    }

    /**
     * Looks up the current inverter and walks every returned row, so the last row's inverter_ip
     * wins; it returns an empty string when there is no row.
     */
    private String getInverterIp() {
        String inverterIP = "";
        Cursor c = dbManager.fetchInverter(String.valueOf(Constants.currInverter));
        if (c.getCount() != 0) {
            if (c.moveToFirst()) {
                do {
                    inverterIP = c.getString(c.getColumnIndex("inverter_ip"));

                } while (c.moveToNext());
            }
        }
        c.close();
        return inverterIP;
    }
}
