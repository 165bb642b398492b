/*
 * Lists inverter records as file rows in a RecyclerView, shows their download and upload state,
 * and lets the user upload, edit or delete each one. An upload click records the file name in the
 * adapter and starts a PushFile task, which uploads the matching file from the app's inv folder
 * over FTP on a background thread and renames it on the server. On success the task marks the
 * record uploaded, deletes the local copy, trims stored records and reloads the list from the
 * database through updateView. The adapter, its click handlers and the task share the dbManager,
 * fileName and upPD fields.
 */
package com.brivivia.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivivia.dialogs.DialogCRUDInverter;
import com.brivivia.inverter.R;
import com.brivivia.models.ModelInverterList;
import com.brivivia.util.Constants;
import com.brivivia.util.DBManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;

public class SwitchesAdapter extends RecyclerView.Adapter<SwitchesAdapter.MyViewHolder> {
    /**
     * Rows to display; updateView replaces it with a fresh list built from the database instead of
     * changing it in place.
     */
    List<ModelInverterList> list;
    final Fragment context;
    private String LOG_TAG = "SwitchesAdapter";
    Activity activity;
    /**
     * Created only in the upload click handler, so updateView and PushFile rely on an upload click
     * having happened first.
     */
    private DBManager dbManager;
    /**
     * Built on the UI thread from inside the background upload and dismissed in onPostExecute.
     */
    ProgressDialog upPD;
    /**
     * Set by the upload click and read later by PushFile when it runs, so the task uploads
     * whichever name the latest click stored.
     */
    String fileName = " ";
    FragmentManager mFragmentManager;


    /**
     * The fragment is handed to the edit and delete dialogs; the activity supplies drawables,
     * toasts, the files directory and the UI thread.
     */
    public SwitchesAdapter(List<ModelInverterList> list, Fragment context, Activity activity) {
        this.list = list;
        this.context = context;
        this.activity = activity;

    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView FirmwareFile, downloadDate, uploadDate;
        ImageView uploadIcon, deleteIcon, editFile;

        public MyViewHolder(View v) {
            super(v);
            FirmwareFile = v.findViewById(R.id.firmwarefile);
            downloadDate = v.findViewById(R.id.downloadDate);
            uploadDate = v.findViewById(R.id.uploadDate);
            uploadIcon = v.findViewById(R.id.uploadFile);
            deleteIcon = v.findViewById(R.id.deleteFile);
            editFile = v.findViewById(R.id.editFile);
        }
    }

    @Override
    public SwitchesAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false keeps the row out of the parent so the RecyclerView can attach it itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rms_files_layout, parent, false);
        return new SwitchesAdapter.MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SwitchesAdapter.MyViewHolder holder, int position) {
        // Final so the click listeners below can capture this row's record.
        final ModelInverterList data = list.get(position);
        holder.FirmwareFile.setText(data.getId());
        holder.downloadDate.setText("Downloaded on: " + data.getDownloadDate());
        holder.uploadDate.setText("Uploaded on: " + data.getFile_uploaded_date());

        // a recycled row may still show another item's uploaded icon
        holder.uploadIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_upload));
        // The backup icon appears only when both flags are "1"; any other combination keeps the
        // plain upload icon set just above.
        if (!data.getIs_file_downloaded().equals("0")) {
            if (data.getIs_file_downloaded().equals("1") && data.getIs_file_uploaded().equals("1")) {
                holder.uploadIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_backup_24));
            }
        }


        holder.uploadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uploads are allowed only for a downloaded file that is not yet uploaded; every
                // other state shows the toast, including an already uploaded file.
                if (data.getIs_file_downloaded().equals("1") && data.getIs_file_uploaded().equals("0")) {
                    fileName = data.getId() + ".txt";
                    dbManager = new DBManager(activity);
                    pushtoCloud();
                } else
                    Toast.makeText(activity, "File " + data.getId() + ".txt is not downloaded", Toast.LENGTH_LONG).show();
            }
        });

        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the shared inverter dialog in delete mode for this row's id, name and
                // device id.
                DialogCRUDInverter newFragment = new DialogCRUDInverter(context, Constants.CRUD_DELETE, data.getId(), data.getName(), data.getDeviceId());

                // A colour of 0 is fully transparent, so only the dialog's own layout shows.
                newFragment.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                newFragment.show();
            }
        });

        holder.editFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same dialog as delete, but in update mode for this row.
                DialogCRUDInverter newFragment = new DialogCRUDInverter(context, Constants.CRUD_UPDATE, data.getId(), data.getName(), data.getDeviceId());

                newFragment.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                newFragment.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    /**
     * Rebuilds the row list from the inverter table on the calling thread, then redraws every row.
     */
    public void updateView() {
        List<ModelInverterList> invlistItems = new ArrayList<>();
        Cursor inverters = dbManager.fetchInverters();
        // An empty cursor leaves the list empty, so the RecyclerView shows no rows.
        if (inverters.getCount() != 0) {
            if (inverters.moveToFirst()) {
                do {
                    ModelInverterList inverterData = new ModelInverterList();
                    // The numeric _id becomes the row id, and it also names the file to upload, id
                    // plus ".txt".
                    inverterData.setId("" + inverters.getLong(inverters.getColumnIndex("_id")));
                    inverterData.setName(inverters.getString(inverters.getColumnIndex("inverter_name")));
                    inverterData.setDeviceId(inverters.getString(inverters.getColumnIndex("inverter_device_id")));
                    inverterData.setIs_file_uploaded(inverters.getString(inverters.getColumnIndex("IS_FILE_UPLOADED")));
                    inverterData.setIs_file_downloaded(inverters.getString(inverters.getColumnIndex("IS_FILE_DOWNLOADED")));
                    inverterData.setFile_uploaded_date(inverters.getString(inverters.getColumnIndex("FILE_UPLOADED_DATE")));
                    inverterData.setDownloadDate(inverters.getString(inverters.getColumnIndex("FILE_DOWNLOADED_DATE")));

                    invlistItems.add(inverterData);
                } while (inverters.moveToNext());
            }
        }
        inverters.close();

        // Replacing the reference means the list passed to the constructor is no longer used.
        list = invlistItems;
        notifyDataSetChanged();
        // Closes the connection that uploadFiletoFTP opened.
        dbManager.close();
    }


    private void pushtoCloud() {

        // Each click starts a new task; AsyncTask.execute runs it on a background thread.
        new PushFile().execute();

    }


    /**
     * Uploads the selected file off the UI thread, then updates the database and the list on the
     * UI thread in onPostExecute.
     */
    public class PushFile extends AsyncTask<Object, Object, Object> {
        /**
         * Carries the background result to onPostExecute; it stays false unless the FTP store
         * succeeds.
         */
        Boolean filesUploaded = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Connection details come from Constants; the file name is read from the adapter field
            // at this moment.
            Boolean res = uploadFiletoFTP(Constants.hostname, Constants.username, Constants.password,
                    Constants.workingdirectory, fileName);

            if (res) {
                filesUploaded = res;
                Log.e(LOG_TAG, "Congratulations! File is uploaded");

            } else
                Log.e(LOG_TAG, "Error! File is not Uploaded");
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // only a push that went through trims the stored records
            if (filesUploaded) {
                dbManager.deleteInvertersLimitedData();
            }
            // The dialog is posted to the UI thread during the upload, before this method runs.
            upPD.dismiss();
            if (activity != null) {
                activity.getFilesDir();
            }

            if (activity != null) {
                if (filesUploaded) {
                    // Reloads rows so the uploaded record shows its new state and icon.
                    updateView();
                    Toast.makeText(activity, "Local files pushed to cloud", Toast.LENGTH_LONG).show();
                }
            }

        }

        /**
         * Connects, logs in and moves into the working directory, then searches the inv folder for
         * fileName, uploads it under a temporary name, and on success records the date, renames
         * the server file, deletes the local file and returns true.
         */
        private Boolean uploadFiletoFTP(String host, String username, String password, String workingdirectory, String fileName) {

            String server = host;
            // 21 is the standard FTP control port.
            int port = 21;
            Boolean filesUploaded = false;

            FTPClient ftpClient = new FTPClient();
            FileInputStream fis = null;
            // Opens the database so the upload date can be written after a successful store.
            dbManager.open();

            // Views must be created on the main thread, so the dialog is built there while this
            // method keeps running.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    upPD = new ProgressDialog(activity);
                    upPD.setIcon(R.drawable.splash_icon);
                    upPD.setTitle("Uploading Files...");
                    upPD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    upPD.setCanceledOnTouchOutside(false);
                    upPD.setCancelable(false);
                }
            });


            try {
                Log.e(LOG_TAG, host);
                Log.e(LOG_TAG, username);
                Log.e(LOG_TAG, workingdirectory);

                ftpClient.connect(server, port);
                ftpClient.login(username, password);
                // In passive mode the client opens the data connection itself, which works through
                // most NAT and firewalls.
                ftpClient.enterLocalPassiveMode();
                boolean changeWorkingDirectory = ftpClient.changeWorkingDirectory(workingdirectory);
                Log.e(LOG_TAG, "Working directory changed: " + changeWorkingDirectory);
                if (context != null) {

                    if (activity.getFilesDir() != null) {
                        File root = new File(activity.getFilesDir() + "/inv");
                        // The progress dialog is shown only when the inv folder holds at least one
                        // entry.
                        if (root.listFiles().length > 0) {
                            Log.e(LOG_TAG, "Lenght of files is: " + String.valueOf(root.listFiles().length));
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    upPD.show();
                                }
                            });

                            // Progress steps are sized by the total entry count, not by the number
                            // of matching files.
                            final int lengthOfFiles = root.listFiles().length;
                            for (final File file : root.listFiles()) {
                                if (file.isFile()) {
                                    // Only the entry whose name equals fileName is uploaded; other
                                    // files are skipped.
                                    if (file.getName().equals(fileName)) {
                                        String firstFileName = file.getName();
                                        Log.e(LOG_TAG, "Name of file is " + file.getName());
                                        Log.e(LOG_TAG, ftpClient.printWorkingDirectory());
                                        File file1 = new File(activity.getFilesDir() + "/inv", firstFileName);
                                        fis = new FileInputStream(file1);
                                        // Example: "12.txt" splits to "12.txt", drops ".txt" to
                                        // "12", and uploads as "12_Uploading.txt".
                                        String uploadFileName = firstFileName.split("_")[0].replace(".txt", "") + "_Uploading.txt";
                                        Log.e(LOG_TAG, "Name of file to upload is " + uploadFileName);

                                        // storeFile returns false on an FTP failure reply, which
                                        // skips the bookkeeping below.
                                        filesUploaded = ftpClient.storeFile(uploadFileName, fis);
                                        Log.e(LOG_TAG, "Status of upload is " + filesUploaded);

                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Integer division: with 3 entries each step adds
                                                // 33.
                                                upPD.incrementProgressBy(100 / lengthOfFiles);
                                            }
                                        });


                                        if (filesUploaded) {
                                            Date date = new Date();
                                            SimpleDateFormat sft = new SimpleDateFormat("yyyyMMddHHmmss");
                                            SimpleDateFormat verdate = new SimpleDateFormat("yyyy-MM-dd hh:mm a");

                                            // The record id is the file name before its last dot,
                                            // so "12.txt" updates record 12, flags it "1" and
                                            // stores a 12-hour date with AM/PM.
                                            dbManager.updateInverterFileUploadDate(Integer.parseInt(firstFileName.substring(0, firstFileName.lastIndexOf("."))), "1", verdate.format(date));

                                            // Rename the finished upload so the server sees it as complete
                                            String newFileName = firstFileName.split("_")[0].replace(".txt", "") + sft.format(date) + "_INV_UP.txt";
                                            // Example: "12.txt" becomes "12" plus the 14-digit
                                            // timestamp plus "_INV_UP.txt".
                                            ftpClient.rename(uploadFileName, newFileName);
                                            // Deleting the local file keeps it from matching again
                                            // on a later upload.
                                            file1.delete();
                                        }
                                        // Only one file matches a name, so the search stops here
                                        // whether the store worked or not.
                                        break;
                                    }
                                }

                            }
                        }

                        ftpClient.logout();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes the local stream and drops the FTP connection whether the upload
                // succeeded, failed or threw.
                try {
                    if (fis != null) {
                        fis.close();
                    }
                    ftpClient.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // False after any IOException, when no file matched, or when storeFile failed.
            return filesUploaded;
        }
    }
}
