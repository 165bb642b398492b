/*
 * Lists downloadable firmware files and, for each row, either downloads a .bin file with its
 * changelog or shows the changelog, keeping both in the "firmwares" folder under the app's files
 * directory. Each tap starts a FirmwareDownloadTask, a progress dialog and a background thread
 * that polls Constants.download_success once a second. When that flag turns false, the thread
 * posts work to the UI thread, which dismisses the dialog and, after a download, deletes the
 * previous version and offers to open UploadFirmwareFragment or SettingsFragment. A 15-second
 * Handler timeout runs alongside and uses currentKey against previousKey to tell whether
 * completion was seen. The fields Firmwarefilename, type, dialog and filetodelete are shared by
 * every row and by these callbacks.
 */
package com.brivivia.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivivia.fragments.SettingsFragment;
import com.brivivia.fragments.UploadFirmwareFragment;
import com.brivivia.inverter.MainActivity;
import com.brivivia.inverter.R;
import com.brivivia.models.ModelFirmwareList;
import com.brivivia.util.Constants;
import com.brivivia.util.FirmwareDownloadTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Random;

public class FirmwareListAdapter extends RecyclerView.Adapter<FirmwareListAdapter.MyViewHolder> {

    Activity activity;
    FragmentManager mFragmentManager;
    List<ModelFirmwareList> firmwareList;
    final Context context;
    FirmwareDownloadTask data;
    Thread threadUpdate;
    /**
     * These fields hold the file and action of the last tapped row, because dialog callbacks,
     * Download() and checkDialog read them later, after the click handler has returned.
     */
    String Firmwarefilename = "";
    String type = "";
    /**
     * This is the single progress dialog. Each code path that closes it sets it to null, so the
     * other paths then find nothing to dismiss.
     */
    ProgressDialog dialog;
    /**
     * An empty value means no stored .bin was found. Otherwise it names the previous version,
     * which is deleted after a successful download.
     */
    String  filetodelete = "";

    //Generate random Number
    int currentKey = 0;
    /**
     * Download() copies its fresh draw into previousKey, and currentKey is redrawn only when a
     * finished transfer is seen, so the two differ after completion. For example, nextInt(1000000
     * - 1 + 1) gives 0..999999, and adding min gives 1..1000000.
     */
    int previousKey = 0;
    int max = 1000000;
    int min = 1;

    public FirmwareListAdapter(List<ModelFirmwareList> firmwareList, Context context, Activity activity) {
        this.firmwareList = firmwareList;
        this.context = context;
        this.activity = activity;
        // The manager is set only when the context is a MainActivity; otherwise it stays null, and
        // both buttons of the post-download prompt call it.
        if (context instanceof MainActivity) {
            mFragmentManager = ((MainActivity) context).getSupportFragmentManager();
        }
    }


    @NonNull
    @Override
    public FirmwareListAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_list_layout, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull FirmwareListAdapter.MyViewHolder holder, int position) {
        final ModelFirmwareList model = firmwareList.get(position);
        // The name is shown without its extension, for example "v2.1.bin" becomes "v2.1". A name
        // with no dot gives lastIndexOf -1, and substring then throws.
        holder.FirmwareFile.setText(model.getFirmwareFileName().substring(0, model.getFirmwareFileName().lastIndexOf(".")));
        holder.downloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Firmwarefilename = firmwareList.get(position).getFirmwareFileName();
                type = "download";
                Constants.download_success = true;

                // Any stored name containing ".bin" becomes filetodelete, and the last one listed
                // wins if there are several. A missing folder makes listFiles return null, so the
                // scan is skipped. filetodelete is assigned only here, so a value from an earlier
                // tap survives when nothing is found.
                File myExternalFile = new File(context.getFilesDir() + "/firmwares");
                File[] filesCheck = myExternalFile.listFiles();
                if (filesCheck != null)
                    for (File fCheck : filesCheck) {
                        if (fCheck.getName().contains(".bin")) {
                            filetodelete = fCheck.getName();
                        }
                    }
                File destinationFile = new File(context.getFilesDir() + "/firmwares", firmwareList.get(position).getFirmwareFileName());
                // An already stored file short-circuits the tap: only a toast is shown, and no
                // task or thread is started.
                if (destinationFile.exists()) {
                    Toast.makeText(context, "File is already downloaded", Toast.LENGTH_SHORT).show();
                } else {
                    // Confirmation is asked only when an old version exists, because a successful
                    // download deletes it.
                    if (!filetodelete.equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Download Firmware " + firmwareList.get(position).getFirmwareFileName().substring(0, firmwareList.get(position).getFirmwareFileName().lastIndexOf(".")));
                        builder.setMessage("Are you sure you want to download this version?" + "\nPrevious version  " + filetodelete.substring(0, filetodelete.lastIndexOf(".")) + " will be deleted").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                Download();
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        Download();
                    }
                }
            }
        });

        holder.viewIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = "view";
                Firmwarefilename = firmwareList.get(position).getFirmwareFileName();
                Constants.download_success = true;
                // The changelog name is derived from the .bin name, for example "v2.1.bin" gives
                // "v2.1.changelog" in the same folder.
                File changelogToView = new File(context.getFilesDir() + "/firmwares", Firmwarefilename.substring(0, Firmwarefilename.lastIndexOf(".")) + ".changelog");


                if (changelogToView.exists()) {
                    Dialog d1 = new Dialog(activity);
                    d1.setContentView(R.layout.file_preview);
                    d1.setTitle("LOG File");

                    d1.getActionBar();
                    TextView tv_message1 = d1.findViewById(R.id.tv_message);
                    tv_message1.setMovementMethod(new ScrollingMovementMethod());
                    d1.show();
                    // The file is read line by line with "\n" re-added after each line. The text
                    // is set only after the whole file is read, so an IOException leaves the
                    // already shown dialog without the log.
                    StringBuffer buffer = new StringBuffer();
                    try {
                        BufferedReader reader = new BufferedReader(
                                new FileReader(changelogToView));
                        String line = null;

                        while ((line = reader.readLine()) != null) {
                            buffer.append(line).append("\n");
                        }
                        tv_message1.setText(buffer);
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {


                    // The view task gets only the changelog name and the "view" mode, while the
                    // download task gets both the .bin name and the changelog name.
                    data = new FirmwareDownloadTask(context, activity, Firmwarefilename.substring(0, Firmwarefilename.lastIndexOf(".")) + ".changelog", "view");
                    data.execute();
                    // Passing false makes completion only dismiss the progress dialog, with no
                    // deletion and no upload prompt.
                    downloadThread(false);
                    // The shared dialog field is closed by whichever comes first: the polling
                    // thread's UI work or the checkDialog1 timeout.
                    dialog = ProgressDialog.show(context, "Loading", "Please wait ...", true);
                    checkDialog1();


                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return firmwareList.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView FirmwareFile;
        ImageView downloadIcon;
        ImageView viewIcon;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            FirmwareFile = itemView.findViewById(R.id.firmwarefile);
            downloadIcon = itemView.findViewById(R.id.downloadFile);
            viewIcon = itemView.findViewById(R.id.viewFile);

        }
    }

    /**
     * Each call starts a new thread, and the threadUpdate field keeps only the latest one. Every
     * loop exits once the shared Constants.download_success flag is false at its next check.
     */
    public void downloadThread(Boolean check) {

        Runnable updateBTValues = new Runnable() {
            @Override
            public void run() {
                while (Constants.download_success) {

                    // wait() needs the monitor of the Runnable it is called on, hence the
                    // synchronized block. No code here calls notify, so it acts as a one-second
                    // sleep.
                    synchronized (this) {
                        try {
                            wait(1000L);

                            // Dialogs, toasts and fragment changes must happen on the UI thread,
                            // so each poll posts its checks there instead of acting on the worker.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // The flag is checked again on the UI thread, because the
                                    // posted work runs after the worker's own check.
                                    if (Constants.download_success == false) {

                                        //delete previous firmware
                                        if (check && !filetodelete.equals("")) {
                                            // A finished download (check true) replaces the previous
                                            // version: both its .bin file and its changelog are deleted.
                                            File fileToDelete = new File(context.getFilesDir() + "/firmwares", filetodelete);
                                            fileToDelete.delete();


                                            File changelogToDelete = new File(context.getFilesDir() + "/firmwares", filetodelete.substring(0, filetodelete.lastIndexOf(".")) + ".changelog");
                                            if (changelogToDelete.exists()) {
                                                changelogToDelete.delete();

                                            }

                                        }

                                        // Redrawing currentKey records that completion was seen,
                                        // so the 15-second check in checkDialog finds it different
                                        // from previousKey and shows no retry prompt.
                                        currentKey = new Random().nextInt(max - min + 1) + min;
                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                            dialog = null;
                                        }
                                        // Only a download (check true) offers navigation: Yes
                                        // opens UploadFirmwareFragment with the context, and
                                        // "Upload Later" returns to SettingsFragment.
                                        if (check) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                            builder.setTitle("Download Firmware");
                                            builder.setMessage("Your file has been downloaded successfuly.\nDo you want to upload this file?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();

                                                    mFragmentManager.beginTransaction().replace(R.id.containerView, new UploadFirmwareFragment(context)).commit();
                                                }
                                            }).setNegativeButton("Upload Later", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();

                                                    mFragmentManager.beginTransaction().replace(R.id.containerView, new SettingsFragment()).commit();

                                                }
                                            });
                                            AlertDialog alert = builder.create();
                                            alert.show();

                                        }

                                    }

                                    // This check does not depend on download_success and runs
                                    // every tick. The flag is reset first, so a single not-found
                                    // report gives one toast and closes the progress dialog.
                                    if (Constants.filenotfound == true) {
                                        Constants.filenotfound = false;

                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                            dialog = null;
                                        }
                                        Toast.makeText(context, "File not found", Toast.LENGTH_SHORT).show();

                                    }

                                }
                            });


                        } catch (Exception e) {
                        }
                    }
                }
            }
        };

        threadUpdate = new Thread(updateBTValues);
        threadUpdate.start();
    }

    /**
     * The flag is set to true before the polling thread starts, because a false flag would make
     * its loop exit at once.
     */
    private void Download() {
        Constants.download_success = true;

        // Storing the same draw in both keys sets up the timeout comparison. Only the polling
        // thread's completion branch changes currentKey afterwards.
        currentKey = new Random().nextInt(max - min + 1) + min;
        previousKey = currentKey;

        // Firmwarefilename must already hold the tapped row's name. The Try Again button reuses
        // whatever value it still holds.
        data = new FirmwareDownloadTask(context, activity, false, Firmwarefilename, Firmwarefilename.substring(0, Firmwarefilename.lastIndexOf(".")) + ".changelog", "download");
        data.execute();
        downloadThread(true);
        dialog = ProgressDialog.show(context, "Downloading", "Please wait ...", true);
        // The timeout is scheduled last, so it sees the task, dialog and keys set up by this call.
        checkDialog();
    }

    /**
     * new Handler() binds to the calling thread's looper. Both callers run in click handlers, so
     * the check runs on the UI thread 15000 ms later.
     */
    public void checkDialog() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    // type is shared, so a view tap within the 15 seconds switches it to "view",
                    // and this timeout then shows the toast instead of checking keys.
                    if (type.equals("download")) {


                        // Equal keys mean the polling thread has not seen completion within 15
                        // seconds. The task is cancelled unless it already is, and Try Again runs
                        // Download() again with a new key pair.
                        if (currentKey == previousKey) {
                            if (!data.isCancelled()) {
                                Log.e("TAGG", "run: ");
                                data.cancel(true);

                            }


                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Download Firmware");
                            builder.setMessage("Please try again later").setCancelable(false).setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Download();
                                    dialog.cancel();
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();

                        }
                    } else {
                        Toast.makeText(context, "Please try again", Toast.LENGTH_SHORT).show();

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, 15000);
    }

    /**
     * The changelog timeout dismisses a progress dialog still showing after 15 s and shows "Please
     * try again"; a changelog that arrived in time has dismissed it already.
     */
    public void checkDialog1() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {

                    // The dialog is still set only if polling has not dismissed it, so the toast
                    // appears only when the changelog has not arrived in time.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                        Toast.makeText(context, "Please try again", Toast.LENGTH_SHORT).show();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, 15000);
    }

}
