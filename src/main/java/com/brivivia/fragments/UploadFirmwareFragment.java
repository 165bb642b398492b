/*
 * Lets the user push a firmware file stored in the app's firmwares folder to the device and shows
 * that file's change log. Creating the view picks the firmware and fills the header and change
 * log, or, when none exists, offers a dialog leading to the download list. A tap on the upload
 * button starts FirmwareDownloadTask in upload mode, shows a progress dialog and starts two
 * watchers that share the dialog field: a background poller that closes it when
 * Constants.upload_success drops to false, and a 25 second timeout on the main thread that closes
 * it and asks the user to retry. Only one poller is kept in threadUpdate; a new tap or destroying
 * the fragment interrupts the old one.
 */
package com.brivivia.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brivivia.inverter.MainActivity;
import com.brivivia.inverter.R;
import com.brivivia.util.Constants;
import com.brivivia.util.FirmwareDownloadTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class UploadFirmwareFragment extends Fragment {
    TextView tv_chhangeLog, header;
    ProgressDialog dialog;
    Context context;
    FragmentManager mFragmentManager;
    /**
     * Stays empty until a .bin file is found; the empty string marks that no firmware exists and
     * is checked both when the view is built and on each tap.
     */
    String firmwareFileName = "";
    FloatingActionButton btn_Upload;
    /**
     * The current poller thread, kept so it can be interrupted when a new tap replaces it or the
     * fragment is destroyed.
     */
    Thread threadUpdate;

    public UploadFirmwareFragment(Context context) {
        this.context = context;
    }

    // Android restores a fragment through this one; the upload task keeps its context unread.
    public UploadFirmwareFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upload_firmware, container, false);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        MainActivity.TV_title.setText("Upload Firmware");
        mFragmentManager = getActivity().getSupportFragmentManager();
        File folder = new File(getActivity().getFilesDir() + "/firmwares");
        // listFiles returns null when the folder does not exist or cannot be read, hence the null
        // check before the loop.
        File[] listOfFiles = folder.listFiles();
        if (listOfFiles != null) {
            // When several names contain ".bin", the last one listed wins, and listFiles makes no
            // promise about order.
            for (File name : listOfFiles) {
                if (name.getName().contains(".bin")) {
                    firmwareFileName = name.getName();
                }
            }
        }

        tv_chhangeLog = view.findViewById(R.id.tv_changeLog);
        header = view.findViewById(R.id.heading);
        btn_Upload = view.findViewById(R.id.btn_upload);

        // The dialog is not cancelable, so the user must choose: Download opens the firmware list
        // and Cancel returns to settings.
        if (firmwareFileName.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("File not found");
            builder.setMessage("Please download a file first to continue...").setCancelable(false)
                    .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mFragmentManager.beginTransaction().replace(R.id.containerView, new FirmwareFileListFragment()).commit();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            mFragmentManager.beginTransaction().replace(R.id.containerView, new SettingsFragment()).commit();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // The change log shares the firmware's name up to the last dot: "inv_v2.bin" gives
            // "inv_v2.changelog" and the header "What's New in inv_v2". The name contains ".bin",
            // so lastIndexOf always finds a dot.
            File myFile = new File(getActivity().getFilesDir() + "/firmwares", firmwareFileName.substring(0, firmwareFileName.lastIndexOf(".")) + ".changelog");
            header.setText("What's New in " + firmwareFileName.substring(0, firmwareFileName.lastIndexOf(".")));
            // Without a change log file the header is still set and the text view keeps its layout
            // content.
            if (myFile.exists()) {
                tv_chhangeLog.setMovementMethod(new ScrollingMovementMethod());
                StringBuffer stringBuffer = new StringBuffer();
                try {
                    BufferedReader bufferedReader = new BufferedReader(new FileReader(myFile));
                    String aDataRow = "";
                    while ((aDataRow = bufferedReader.readLine()) != null) {
                        // Each line gets its newline back, since readLine strips it.
                        stringBuffer.append(aDataRow).append("\n");
                    }

                    tv_chhangeLog.setText(stringBuffer);

                    bufferedReader.close();
                } catch (IOException e) {
                    // A read error before setText leaves the change log unset; the error is only
                    // printed.
                    e.printStackTrace();
                }
            }
        }

        btn_Upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!firmwareFileName.equals("")) {

                    // The dialog, poller and timeout below start right after the task is launched,
                    // without waiting for it.
                    FirmwareDownloadTask downloadTask = new FirmwareDownloadTask(context, getActivity(), firmwareFileName, "upload", true);
                    downloadTask.execute();

                    if (dialog == null)
                        dialog = new ProgressDialog(getContext());
                    // ProgressDialog.show creates and shows a new indeterminate dialog and the
                    // field now points to it, so the poller and the timeout act on this dialog.
                    dialog = ProgressDialog.show(getActivity(), "Uploading", "Please wait ...", true);
                    uploadThread();
                    checkDialog();
                } else {
                    // Same choice as at startup, except that Cancel goes to the inverter list
                    // instead of settings.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("File not found");
                    builder.setMessage("Please download a file first to continue...").setCancelable(false)
                            .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    mFragmentManager.beginTransaction().replace(R.id.containerView, new FirmwareFileListFragment()).commit();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    mFragmentManager.beginTransaction().replace(R.id.containerView, new InvertersFragment()).commit();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }


            }
        });
        return view;
    }

    // Polls the upload flag and dismisses the progress dialog once the upload has finished.
    public void uploadThread() {
        Runnable run = new Runnable() {
            public void run() {
                // Polling continues while Constants.upload_success is true; once the loop reads
                // false, the thread ends.
                while (Constants.upload_success) {
                    // wait needs the runnable's own monitor, hence the synchronized block.
                    // wait(100) paces polling at about ten checks a second and lets an interrupt
                    // end the thread through InterruptedException.
                    synchronized (this) {
                        try {
                            wait(100);
                            // The check and the dismissal run on the main thread, where the dialog
                            // is handled. Any other exception, such as a null getActivity() after
                            // the fragment detaches, is caught below and polling carries on.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (!Constants.upload_success) {
                                        // Setting the flag back to true leaves it ready for the
                                        // next upload's poller.
                                        Constants.upload_success = true;
                                        // the timeout may have dismissed the dialog and dropped it
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }

                                }
                            });
                        } catch (InterruptedException ex) {
                            // the screen is gone, or a later tap's poller took over
                            return;
                        } catch (Exception ex) {

                        }
                    }
                }
            }
        };

        // the new poller takes over from one that an earlier tap started
        if (threadUpdate != null) {
            threadUpdate.interrupt();
        }
        threadUpdate = new Thread(run);
        threadUpdate.start();

    }


    // Gives up on the upload after a timeout if the dialog is still showing.
    public void checkDialog() {
        // Created on the main thread during the tap, so the delayed runnable runs there too.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // If an earlier timeout already set dialog to null, the NullPointerException
                    // here is caught and only printed.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                        Toast.makeText(getActivity(), "Please try again later..", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 25000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // ends the poller, which would otherwise wait for an upload that may never report
        if (threadUpdate != null) {
            threadUpdate.interrupt();
        }
    }
}
