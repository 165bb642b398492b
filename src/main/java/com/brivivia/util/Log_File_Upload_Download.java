/*
 * Moves log files between the app's private log folder and two remote hosts on a background
 * thread: it fetches one named log from the host at inverterIp over FTP, either to preview it or
 * to keep it, or it pushes every file in that folder to an SFTP server. The constructor fixes the
 * host, file name and mode; doInBackground picks the path from the mode string, and each path
 * opens and closes its own connection. Local and remote names are the same string, so fileName
 * "a.log" is read as "a.log" in the FTP root and written to getFilesDir()/log/a.log. Users see
 * results only through a dialog posted with runOnUiThread, and the shared flags
 * Constants.download_success and Constants.upload_success are set to false along the way.
 */
package com.brivivia.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.brivivia.inverter.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.SocketException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * All three AsyncTask type arguments are Object; the execute arguments are ignored and the result
 * is always null, so work is driven by the constructor fields alone.
 */
public class Log_File_Upload_Download extends AsyncTask<Object, Object, Object> {
    Boolean filesUploaded = false;
    String LOG_TAG = "MyLOG";
    /**
     * Holds the result of the last FTP login; each download path resets it to false first, so a
     * failed connect leaves it false.
     */
    boolean isftpConnected = false;
    /**
     * Used by doInBackground to build the log folder path; activity, an app Context too, resolves
     * to the same files directory.
     */
    Context context;
    Activity activity;
    /**
     * fileName names the log both on the FTP server and in the local folder; inverterIp is the FTP
     * host.
     */
    String fileName, inverterIp;
    /**
     * Mode selector compared case-sensitively: "view" previews, "download" keeps a copy, any other
     * value uploads; equals is called on it, so it must not be null.
     */
    String message;

    /**
     * Only stores the values; nothing connects until the task is executed.
     */
    public Log_File_Upload_Download(Context context, Activity activity, String inverterIp,
                                    String fileName, String message) {
        this.context = context;
        this.activity = activity;
        this.fileName = fileName;
        this.inverterIp = inverterIp;
        this.message = message;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object... params) {
        Log.e("MyLOG", fileName);
        // Creates the log folder if missing (the false return for an existing folder is ignored),
        // so the output streams in the download paths and listFiles in uploadFile have a folder to
        // work in.
        new File(context.getFilesDir() + "/log").mkdirs();
        if (message.equals("view")) {
            viewFile(new File(context.getFilesDir() + "/log", fileName));
        } else if (message.equals("download")) {
            downloadFile(new File(context.getFilesDir() + "/log", fileName));
        } else {
            uploadFile();
        }
        return null;
    }

    /**
     * The parameter shadows the fileName field: the File is the local target, while the String
     * field is the remote name.
     */
    private void viewFile(File fileName) {
        isftpConnected = false;
        FTPClient ftpClient = null;
        BufferedOutputStream bufferedOutputStream = null;
        boolean retrieved = false;

        try {
            ftpClient = new FTPClient();
            // Connection errors surface as SocketException or IOException, are caught below, and
            // still reach the logout and disconnect in the outer finally.
            ftpClient.connect(inverterIp, 21);

            Log.e("MyLOG", "Connected. Reply: " + ftpClient.getReplyString());
            // login returns false when the server rejects it, and then nothing else is attempted.
            isftpConnected = ftpClient.login("ftp_user", "<FTP_PASSWORD>");
            Log.e(LOG_TAG, "Logged in");
            if (isftpConnected) {
                // Passive mode makes the client open the data connection to a port the server
                // offers.
                ftpClient.enterLocalPassiveMode();
                // Retrieval goes on only if the working directory is the root, so the remote name
                // is resolved from "/".
                if (ftpClient.changeWorkingDirectory("/")) {
                    // Binary type copies bytes unchanged instead of translating line endings.
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                    Log.e(LOG_TAG, "Downloading");
                    // A null (failed) or empty listing skips the transfer and creates no local
                    // file.
                    if (ftpClient.listNames() != null) {
                        if (ftpClient.listNames().length > 0) {
                            try {
                                // Opening the stream creates or truncates the local file before
                                // any byte arrives.
                                bufferedOutputStream = new BufferedOutputStream(
                                        new FileOutputStream(fileName));
                                Log.e(LOG_TAG, "Trying to Copy Data from " +
                                        this.fileName);
                                // retrieveFile returns false when the server refuses the transfer,
                                // for example when no file has that name.
                                retrieved = ftpClient.retrieveFile(this.fileName, bufferedOutputStream);
                                if (retrieved) {
                                    // the preview reads the file on the UI thread, so all of it is written first
                                    bufferedOutputStream.flush();
                                    Constants.download_success = false;
                                    // Views must be touched on the main thread; the runnable is
                                    // only queued and can run after the finally below has closed
                                    // the stream and the FTP session.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Rebuilds the same path that doInBackground passed
                                            // in, from the activity's files directory.
                                            File fileName = new File(activity.getFilesDir() + "/log", Log_File_Upload_Download.this.fileName);
                                            Dialog dialog = new Dialog(activity);
                                            dialog.setContentView(R.layout.file_preview);
                                            dialog.setTitle("LOG File");
                                            TextView tvMessage = dialog.findViewById(R.id.tv_message);
                                            tvMessage.setMovementMethod(new ScrollingMovementMethod());
                                            // The dialog is shown first and filled afterwards;
                                            // readLine strips line terminators, so "\n" is added
                                            // back, turning "a\r\nb" into "a\nb\n".
                                            dialog.show();
                                            StringBuffer buf = new StringBuffer();
                                            try {
                                                // The whole file is read into memory on the main
                                                // thread before setText.
                                                BufferedReader reader = new BufferedReader(new FileReader(fileName));
                                                String str_thisLine;
                                                while ((str_thisLine = reader.readLine()) != null) {
                                                    buf.append(str_thisLine + "\n");
                                                }
                                                tvMessage.setText(buf);
                                                reader.close();
                                                // The preview copy is removed once shown
                                                File file = new File(activity.getFilesDir() + "/log", Log_File_Upload_Download.this.fileName);
                                                file.delete();

                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }

                            } finally {
                                if (bufferedOutputStream != null) {
                                    // close also writes out any bytes still buffered.
                                    bufferedOutputStream.close();
                                }
                                // A log the inverter lacks leaves no empty copy behind
                                if (!retrieved) {
                                    fileName.delete();
                                }
                            }
                        }
                    }

                }
            }

        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Logout and disconnect sit in separate try blocks, so a failed logout still
            // disconnects.
            if (ftpClient != null) {
                try {
                    ftpClient.logout();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    ftpClient.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Same FTP steps as viewFile, but it also logs whether the name is in the listing, and the
     * local copy stays in the folder after the preview.
     */
    private void downloadFile(File fileName) {
        isftpConnected = false;
        FTPClient ftpClient = null;
        BufferedOutputStream bufferedOutputStream = null;
        boolean retrieved = false;

        try {
            ftpClient = new FTPClient();
            ftpClient.connect(inverterIp, 21);

            Log.e("MyLOG", "Connected. Reply: " + ftpClient.getReplyString());
            isftpConnected = ftpClient.login("ftp_user", "<FTP_PASSWORD>");
            Log.e(LOG_TAG, "Logged in");
            if (isftpConnected) {
                ftpClient.enterLocalPassiveMode();
                if (ftpClient.changeWorkingDirectory("/")) {
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                    Log.e(LOG_TAG, "Downloading");
                    if (ftpClient.listNames() != null) {
                        if (ftpClient.listNames().length > 0) {
                            try {
                                bufferedOutputStream = new BufferedOutputStream(
                                        new FileOutputStream(fileName));
                                Log.e(LOG_TAG, "Trying to Copy Data from " +
                                        this.fileName);

                                // The presence check only logs; retrieval is attempted either way,
                                // and its return value decides the outcome.
                                List<String> list = Arrays.asList(ftpClient.listNames());
                                if (list.contains(Log_File_Upload_Download.this.fileName)) {
                                    Log.e(LOG_TAG, "Found " + Log_File_Upload_Download.this.fileName);
                                } else {
                                    Log.e(LOG_TAG, "Not Found " + Log_File_Upload_Download.this.fileName);
                                }

                                retrieved = ftpClient.retrieveFile(this.fileName, bufferedOutputStream);
                                if (retrieved) {
                                    // the preview reads the file on the UI thread, so all of it is written first
                                    bufferedOutputStream.flush();
                                    Constants.download_success = false;
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            File fileName = new File(activity.getFilesDir() + "/log", Log_File_Upload_Download.this.fileName);
                                            Dialog dialog = new Dialog(activity);
                                            dialog.setContentView(R.layout.file_preview);
                                            dialog.setTitle("LOG File");
                                            TextView tvMessage = dialog.findViewById(R.id.tv_message);
                                            tvMessage.setMovementMethod(new ScrollingMovementMethod());
                                            dialog.show();
                                            StringBuffer buf = new StringBuffer();
                                            try {
                                                BufferedReader reader = new BufferedReader(new FileReader(fileName));
                                                String str_thisLine;
                                                while ((str_thisLine = reader.readLine()) != null) {
                                                    buf.append(str_thisLine + "\n");
                                                }
                                                tvMessage.setText(buf);
                                                // No delete here, so the file stays in the log
                                                // folder and a later uploadFile run sends it along
                                                // with the others.
                                                reader.close();

                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }

                            } finally {
                                if (bufferedOutputStream != null) {
                                    bufferedOutputStream.close();
                                }
                                // A log the inverter lacks leaves no empty copy behind
                                if (!retrieved) {
                                    fileName.delete();
                                }
                            }
                        }
                    }

                }
            }

        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (ftpClient != null) {
                try {
                    ftpClient.logout();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    ftpClient.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Opens an SSH session on port 22 to Constants.sftphostname, starts an sftp channel, enters
     * the remote folder and sends each local log in turn; an exception at any step is caught, and
     * files not yet sent are skipped.
     */
    private void uploadFile() {
        String localDirectory = activity.getFilesDir() + "/log";
        Session session = null;
        Channel channel = null;
        ChannelSftp channelSftp = null;
        Boolean success = false;
        try {
            JSch jsch = new JSch();
            session = jsch.getSession("sftp_user", Constants.sftphostname, 22);
            session.setPassword("<SFTP_PASSWORD>");
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.connect();
            channel = session.openChannel("sftp");
            channel.connect();
            channelSftp = (ChannelSftp) channel;
            // cd throws if the remote folder is missing, so nothing is uploaded.
            channelSftp.cd("/var/www/html/sync/up");

            File file = new File(activity.getFilesDir() + "/log");
            file.setReadable(true, false);
            file.setExecutable(true, false);
            file.setWritable(true, false);
            if (file.listFiles().length > 0) {
                int total = file.listFiles().length;
                for (File file1 : file.listFiles()) {
                    String fileName = "";
                    if (file1.isFile()) {
                        fileName = file1.getName();
                    }
                    File f1 = new File(activity.getFilesDir() + "/log", fileName);
                    FileInputStream fileInputStream = new FileInputStream(f1);
                    // put with a stream writes a remote file of the same name, overwriting any
                    // existing one by default; local files are kept, so every run sends the whole
                    // folder again.
                    channelSftp.put(fileInputStream, fileName);
                    fileInputStream.close();

                    if (true) {
                        Constants.upload_success = false;
                    }
                }
            }

            // The session is closed first, which also ends its channels; the later channel
            // disconnect calls follow on connections that are already closed.
            session.disconnect();
            channel.disconnect();
            channelSftp.disconnect();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // a failure after connecting leaves no session open
            if (session != null) {
                session.disconnect();
            }
        }
    }
}
