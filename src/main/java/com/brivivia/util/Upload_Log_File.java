/*
 * Uploads one device log file to an FTP server on a background thread. doInBackground calls
 * uploadFiletoFTP, which connects, logs in, switches to passive mode and a fixed remote directory,
 * then sends the local file named after the inverter id. The outcome is logged and kept in
 * filesUploaded.
 */
package com.brivivia.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;

/**
 * As an AsyncTask, doInBackground runs off the UI thread once execute is called.
 */
public class Upload_Log_File extends AsyncTask<Object, Object, Object> {
    String inverterIp;
    String inverterId;
    Activity activity;
    Context context;
    String LOG_TAG = "MyLOG";
    /**
     * Becomes true only when storeFile reports success, and otherwise stays false.
     */
    Boolean filesUploaded = false;

    public Upload_Log_File(Context context, Activity activity, String inverterIp,String inverterId){
        this.context = context;
        this.activity = activity;
        this.inverterId = inverterId;
        this.inverterIp =inverterIp;

    }

    @Override
    protected void onPostExecute(Object aVoid) {
        super.onPostExecute(aVoid);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object... arg0) {


        // Yields false when the file is absent, the context is null or an IOException occurs,
        // since uploadFiletoFTP starts from false.
        Boolean upload = uploadFiletoFTP();

        if (upload) {
            filesUploaded = upload;
            Log.e(LOG_TAG, "Congratulations! File is uploaded");
        } else
            Log.e(LOG_TAG, "Error! File is not Uploaded");

        // onPostExecute receives null, so the outcome is visible only through filesUploaded and
        // the log.
        return null;
    }

    private Boolean uploadFiletoFTP(){
        FTPClient con = new FTPClient();
        FileInputStream fis = null;
        Boolean upload = false;
        try {

            con.connect("ftp.example",21);

            // the login result is not checked
            con.login("FTP_USER_PLACEHOLDER","FTP_PASSWORD_PLACEHOLDER");
            con.enterLocalPassiveMode();
            con.changeWorkingDirectory("/var/www/html2/sync/up");

            File logFile = null;

            if(context!=null) {
                if(context.getFilesDir()!=null){
                    // For inverterId "42" this is <filesDir>/log/42.txt, stored remotely as
                    // 42.txt.
                    logFile = new File(context.getFilesDir()+"/log", inverterId+".txt");
                    if(logFile.exists()) {
                        File loggedLogFile = new File(context.getFilesDir() + "/log",logFile.getName());
                        fis = new FileInputStream(loggedLogFile);

                        upload = con.storeFile(logFile.getName(),fis);
                        if(upload){
                            // On a successful transfer the shared Constants.upload_success flag is
                            // set to false.
                            Constants.upload_success =false;
                        }


                    }
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                }


                // Reached only when context is non-null and no exception occurred.
                con.logout();

            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }finally {
            try {
                if(fis!=null){
                    fis.close();
                }

                // Runs on every path, after the input stream is closed.
                con.disconnect();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }

        return upload;
    }

}
