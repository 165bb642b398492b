/*
 * Runs one FTP session per execution on a background thread, against either the current inverter's
 * address, read from the database, or the configured firmware server. Each constructor fills a
 * different subset of fileName, changelog, isInverter and the callback, and the message a caller
 * chooses must match that subset. Download, view and upload report their outcomes only through
 * static flags in Constants, never through the return value. onPostExecute passes the list that
 * load filled, and calls back only for a task built with a ServerResponse.
 */
package com.brivivia.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.brivivia.inverter.R;
import com.brivivia.models.ModelFirmwareList;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * Firmware transfers over FTP, by message: "load" lists the server's .bin files, "download" fetches a
 * file and its changelog into files/firmwares, "view" fetches a changelog and shows it, and "upload"
 * sends a downloaded file to the current inverter. isInverter tells which peer is meant.
 */
public class FirmwareDownloadTask extends AsyncTask<Object, Object, Object> {
    String LOG_TAG = "MyLOG";
    Context context;
    Activity activity;
    ServerResponse serverResponse;
    boolean isInverter;
    String fileName, changelog, message;
    /**
     * Filled only by the load branch on the background thread, and read in onPostExecute after
     * that thread has finished; it stays empty for every other message.
     */
    List<ModelFirmwareList> firmwareList = new ArrayList<>();

    public FirmwareDownloadTask(ServerResponse serverResponse, Activity activity, boolean isInverter, String message) {
        this.serverResponse = serverResponse;
        this.activity = activity;
        this.isInverter = isInverter;
        this.message = message;
    }

    public FirmwareDownloadTask(Context context, Activity activity, String fileName, String message, boolean isInverter) {
        this.context = context;
        this.activity = activity;
        this.fileName = fileName;
        this.message = message;
        this.isInverter = isInverter;
    }

    /**
     * Leaves isInverter false, so this task always talks to the configured server.
     */
    public FirmwareDownloadTask(Context context, Activity activity, String changelog, String message) {
        this.context = context;
        this.activity = activity;
        this.changelog = changelog;
        this.message = message;
    }

    public FirmwareDownloadTask(Context context, Activity activity, boolean isInverter, String fileName, String changelog, String message) {
        this.context = context;
        this.activity = activity;
        this.isInverter = isInverter;
        this.fileName = fileName;
        this.changelog = changelog;
        this.message = message;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // The mkdirs() result is ignored; when the folder already exists, mkdirs() simply returns
        // false.
        File folder = new File(activity.getFilesDir() + "/firmwares");
        folder.mkdirs();
        FTPClient ftpClient = new FTPClient();
        try {
            boolean isftpConnected;
            if (isInverter) {
                // getInverterIp() queries the database here, on the background thread; 21 is the
                // standard FTP control port.
                ftpClient.connect(getInverterIp(), 21);
                // && short-circuits, so a failed login skips the directory change and leaves
                // isftpConnected false.
                isftpConnected = ftpClient.login("ftpuser", "FTP_PASSWORD") && ftpClient.changeWorkingDirectory("/");
            } else {
                ftpClient.connect(Constants.hostname, 21);
                isftpConnected = ftpClient.login(Constants.username, Constants.password)
                        && ftpClient.changeWorkingDirectory(Constants.firmwaredirectory);
            }
            Log.e(LOG_TAG, "Connected: " + isftpConnected + ", " + message);
            if (isftpConnected) {
                // Passive mode has the client open the data connections; binary type keeps the
                // .bin bytes free of ASCII line-ending conversion.
                ftpClient.enterLocalPassiveMode();
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                if (message.equals("load")) {
                    // listNames() returns null when the listing fails, which leaves firmwareList
                    // empty.
                    String[] names = ftpClient.listNames();
                    if (names != null) {
                        for (String name : names) {
                            // The suffix check is case-sensitive, so a name ending in ".BIN" is
                            // skipped.
                            if (name.endsWith(".bin")) {
                                ModelFirmwareList model = new ModelFirmwareList();
                                model.setFirmwareFileName(name);
                                firmwareList.add(model);
                            }
                        }
                    }
                } else if (message.equals("download")) {
                    // The changelog is fetched only after the firmware file succeeds; if the
                    // changelog then fails, the else branch deletes the saved firmware file so
                    // that no half pair is left behind.
                    if (retrieveFile(ftpClient, folder, fileName) && retrieveFile(ftpClient, folder, changelog)) {
                        Constants.download_success = false;
                    } else {
                        new File(folder, fileName).delete();
                        Constants.filenotfound = true;
                    }
                } else if (message.equals("view")) {
                    if (retrieveFile(ftpClient, folder, changelog)) {
                        Constants.download_success = false;
                        showFile(new File(folder, changelog));
                    } else {
                        Constants.filenotfound = true;
                    }
                } else if (message.equals("upload")) {
                    // Sends the copy that an earlier download left in the folder; if that copy is
                    // absent, the FileNotFoundException, an IOException, ends the session in the
                    // catch below with no flag changed.
                    FileInputStream fis = new FileInputStream(new File(folder, fileName));
                    try {
                        if (ftpClient.storeFile(fileName, fis)) {
                            Constants.upload_success = false;
                        }
                    } finally {
                        fis.close();
                    }
                }
                // Logout runs only for a session that logged in, while disconnect() in the finally
                // block runs in every case.
                ftpClient.logout();
            }
        } catch (IOException e) {
            // A refused connection or a transfer error is only printed, and the Constants flags
            // keep their earlier values.
            e.printStackTrace();
        } finally {
            try {
                ftpClient.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // Only the first constructor sets serverResponse; the callback runs on the UI thread and
        // receives the list.
        if (serverResponse != null) {
            serverResponse.ServerResponseListener(firmwareList);
        }
    }

    // copies the remote file into folder; a file the server lacks leaves nothing behind
    private boolean retrieveFile(FTPClient ftpClient, File folder, String name) throws IOException {
        File localFile = new File(folder, name);
        // FileOutputStream creates or truncates the local file before any bytes arrive, which is
        // why a false retrieve must delete it.
        OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(localFile));
        boolean retrieved;
        try {
            retrieved = ftpClient.retrieveFile(name, outputStream);
        } finally {
            // Closing in finally flushes the buffer and releases the file even when retrieveFile
            // throws; an IOException then propagates without reaching the delete.
            outputStream.close();
        }
        if (!retrieved) {
            localFile.delete();
        }
        return retrieved;
    }

    private void showFile(final File file) {
        // Views may be touched only on the UI thread, and showFile is called from doInBackground.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = new Dialog(activity);
                dialog.setContentView(R.layout.file_preview);
                dialog.setTitle(file.getName());
                TextView tvMessage = dialog.findViewById(R.id.tv_message);
                tvMessage.setMovementMethod(new ScrollingMovementMethod());
                // The dialog appears first, and its text is set only once the whole file has been
                // read; after a read error it stays empty.
                dialog.show();
                StringBuffer buf = new StringBuffer();
                try {
                    BufferedReader reader = new BufferedReader(new FileReader(file));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Each line is re-terminated with "\n", so the text ends in a newline
                        // whatever the file's own line endings were.
                        buf.append(line).append("\n");
                    }
                    tvMessage.setText(buf);
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // the current inverter is the one whose tab is selected
    private String getInverterIp() {
        String inverterIp = "";
        DBManager dbManager = new DBManager(activity);
        dbManager.open();
        Cursor cursor = dbManager.fetchInverter(String.valueOf(Constants.currInverter));
        if (cursor.moveToFirst()) {
            inverterIp = cursor.getString(cursor.getColumnIndex("inverter_ip"));
        }
        cursor.close();
        dbManager.close();
        return inverterIp;
    }

    /**
     * Implemented by callers of the load message to receive the .bin names.
     */
    public interface ServerResponse {
        void ServerResponseListener(List<ModelFirmwareList> list);
    }
}
