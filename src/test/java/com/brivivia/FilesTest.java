package com.brivivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brivivia.adapters.FirmwareListAdapter;
import com.brivivia.fragments.DashboardFragment;
import com.brivivia.fragments.FirmwareFileListFragment;
import com.brivivia.fragments.UploadFirmwareFragment;
import com.brivivia.inverter.R;
import com.brivivia.services.MainService;
import com.brivivia.util.Constants;
import com.brivivia.util.DBManager;
import com.brivivia.util.Upload_Log_File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.Hosts;
import stubs.Inverter;

/** Files over FTP and SFTP, and the stored records, against the stand-ins. */
public class FilesTest extends AppTest {

    /**
     * The app's progress pollers run while Constants.download_success or upload_success is true and
     * their own UI step sets it back to true: with both false and the main looper left alone, they
     * all see false and end, instead of answering for a later test.
     */
    @After
    public void endPollers() throws InterruptedException {
        Constants.download_success = false;
        Constants.upload_success = false;
        Thread.sleep(1500);
    }

    /** An inverter row whose inverter answered from ip, as MainService records it. */
    private void inverter(String id, String ip) {
        DBManager db = new DBManager(activity).open();
        db.insertInverter(id, "Roof", "0000018.000000" + id);
        db.updateInverterDeviceStatusBySlaveId(id, "true", "10:00:00", ip);
        db.close();
    }

    /** 42 answers here; page 43 is created after the selected page 42, and its inverter is outside this network. */
    private void startWithTwoInverters() {
        start();
        inverter("42", "127.0.0.1");
        inverter("43", "127.0.0.2");
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private String column(String id, String column) {
        Cursor c = new DBManager(activity).open().fetchInverters();
        do {
            if (c.getString(0).equals(id)) {
                return c.getString(c.getColumnIndex(column));
            }
        } while (c.moveToNext());
        return null;
    }

    private int storedRecords() {
        return new DBManager(activity).open().fetchAllInvertersData().getCount();
    }

    /** Waits until the app's AsyncTasks, which run one at a time, have all run. */
    private static void awaitSerialTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    /** Holds the app's AsyncTasks, which run one at a time, until the latch is counted down. */
    private static CountDownLatch holdSerialTasks() {
        CountDownLatch gate = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return gate;
    }

    private DashboardFragment openDashboard() {
        click(R.id.nav_dashboard);
        return (DashboardFragment) Constants.fragments.get(0);
    }

    private String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString();
    }

    @Test
    public void downloadInverterDataCountsRecordsAndRemovesTheRemoteFile() throws Exception {
        startWithTwoInverters();
        write(new File(Hosts.files.inverter, "42.dat"), "42,22,230.0,2026-12-01 10:00:00\n42,35,80.0,2026-12-01 10:00:00\n42,36,900.0,2026-12-01 10:00:00\n");
        View page = openDashboard().getView();
        click(page.findViewById(R.id.TV_btnDownloadData));
        waitFor(() -> ((TextView) page.findViewById(R.id.TV_lastRecDownloaded)).getText().toString().equals("3"));
        assertTrue(read(new File(activity.getFilesDir(), "inv/42.txt")).startsWith("42,22,230.0"));
        assertFalse(new File(Hosts.files.inverter, "42.dat").exists());
        assertEquals("1", column("42", "IS_FILE_DOWNLOADED"));
        assertTrue(column("42", "FILE_DOWNLOADED_DATE").length() > 10);
    }

    @Test
    public void aMissingFileOrAnInverterOutsideThisNetworkDownloadsNothing() throws Exception {
        start();
        inverter("42", "127.0.0.1");
        View page = openDashboard().getView();
        TextView count = page.findViewById(R.id.TV_lastRecDownloaded);
        click(page.findViewById(R.id.TV_btnDownloadData));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("-", count.getText().toString());
        assertEquals(0, new File(activity.getFilesDir(), "inv").list().length);

        // nothing listens on 127.0.0.2
        new DBManager(activity).open().updateInverterDeviceStatusBySlaveId("42", "true", "10:00:00", "127.0.0.2");
        click(page.findViewById(R.id.TV_btnDownloadData));
        waitFor(() -> "File doesn't exist in this network!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("-", count.getText().toString());
    }

    @Test
    public void pushDataFilesFromSettingsAndFromTheInverterRow() throws Exception {
        start();
        inverter("42", "127.0.0.1");
        inverter("43", "127.0.0.1");
        write(new File(activity.getFilesDir(), "inv/43.txt"), "43,22,231.0,2026-12-01 10:00:00\n");
        // a second download of 43 while 43.txt was still here
        write(new File(activity.getFilesDir(), "inv/43_20261201110000.txt"), "43,22,232.0,2026-12-01 11:00:00\n");
        click(R.id.nav_settings);
        click(R.id.IV_updateData);
        waitFor(() -> "Local files pushed to cloud".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, new File(activity.getFilesDir(), "inv").list().length);
        assertEquals("1", column("43", "IS_FILE_UPLOADED"));
        // within one second both files get the same final name, which the server keeps for the first
        File stored = Hosts.files.serverUp.listFiles((dir, name) -> name.matches("43\\d{14}_INV_UP\\.txt"))[0];
        assertTrue(read(stored).startsWith("43,22,23"));
        int pushed = Hosts.files.serverUp.list().length;

        DBManager db = new DBManager(activity).open();
        db.updateInverterFileDownloadDate(42, "1", "0", " ", "2026-12-01 10:00 AM");
        write(new File(activity.getFilesDir(), "inv/42.txt"), "42,22,229.0,2026-12-01 11:00:00\n");
        click(R.id.nav_inverters);
        click(rowView(0, R.id.uploadFile));
        waitFor(() -> !new File(activity.getFilesDir(), "inv/42.txt").exists());
        assertEquals(pushed + 1, Hosts.files.serverUp.list().length);
        assertEquals("1", column("42", "IS_FILE_UPLOADED"));

        // rows scrolled into view take over the views of uploaded 42 and 43, and show their own state
        for (int id = 44; id < 54; id++) {
            inverter(String.valueOf(id), "127.0.0.1");
        }
        click(R.id.nav_settings);
        click(R.id.nav_inverters);
        RecyclerView rows = list();
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 150);
        for (int i = 0; i < 40; i++) {
            rows.scrollBy(0, 40);
        }
        for (int i = 0; i < rows.getChildCount(); i++) {
            ImageView icon = rows.getChildAt(i).findViewById(R.id.uploadFile);
            assertEquals(R.drawable.ic_upload, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void aWrongFtpPasswordUploadsNothing() throws Exception {
        String password = Constants.password;
        String records = Constants.API_PUSH_IVERTER_DATA;
        Constants.password = "not-the-password";
        // the portal refuses the records too: nothing is sent, so nothing stored may go
        Constants.API_PUSH_IVERTER_DATA = Constants.base_path + "closed";
        try {
            start();
            inverter("43", "127.0.0.1");
            write(new File(activity.getFilesDir(), "inv/43.txt"), "43,22,231.0,2026-12-01 10:00:00\n");
            DBManager db = new DBManager(activity).open();
            db.insertInverterData("43", "22", "229.0", "2026-12-01 10:00:00");
            db.insertInverterData("43", "22", "231.0", "2026-12-01 10:01:00");
            click(R.id.nav_settings);
            click(R.id.IV_updateData);
            waitFor(() -> ShadowLog.getLogsForTag("FTP").stream().anyMatch(log -> "Error! File is not Uploaded".equals(log.msg)));
            awaitSerialTasks();
            idle();
            assertEquals(0, Hosts.files.serverUp.list().length);
            assertTrue(new File(activity.getFilesDir(), "inv/43.txt").exists());
            assertEquals("0", column("43", "IS_FILE_UPLOADED"));
            assertEquals(2, storedRecords());
            // the screen's database stays open for the log buttons
            click(R.id.IV_viewlogfile);
        } finally {
            Constants.password = password;
            Constants.API_PUSH_IVERTER_DATA = records;
        }
    }

    @Test
    public void pushStoredRecordsAndDeleteLocalData() throws Exception {
        start();
        DBManager db = new DBManager(activity).open();
        db.insertInverterData("42", "22", "229.0", "2026-12-01 10:00:00");
        db.insertInverterData("42", "22", "231.0", "2026-12-01 10:01:00");
        db.insertInverterData("42", "35", "80.0", "2026-12-01 10:01:00");
        click(R.id.nav_settings);
        assertEquals("3", ((TextView) activity.findViewById(R.id.IV_UplaodedRecord)).getText().toString());
        click(R.id.IV_updateData);
        waitFor(() -> "0".equals(((TextView) activity.findViewById(R.id.IV_UplaodedRecord)).getText().toString()));
        int pushed = 0;
        for (stubs.RmsPortal.Reading r : Hosts.portal.readings) {
            if (r.deviceId.equals("42")) {
                pushed += r.registers.size();
            }
        }
        assertEquals(3, pushed);
        assertEquals(2, storedRecords());

        click(R.id.IV_deleteData);
        Dialog confirm = ShadowDialog.getLatestDialog();
        click(confirm.findViewById(R.id.BTN_delete));
        assertEquals(0, storedRecords());
    }

    @Test
    public void autoSyncPushesPublishedRecordsWithoutATap() throws Exception {
        start();
        inverter("42", "127.0.0.1");
        click(R.id.nav_settings);
        click(R.id.S_autoSync);
        runService(MainService.class);
        new Inverter(18, 42).publish(new int[][]{{22, 230}, {35, 64}});
        waitFor(() -> Hosts.portal.readings.stream().anyMatch(r -> r.deviceId.equals("42") && r.registers.size() == 2));
        new Inverter(18, 42).publish(new int[][]{{22, 232}, {35, 65}});
        // stored: four rows; pushed, then trimmed to the latest of each register
        waitFor(() -> Hosts.portal.readings.stream().anyMatch(r -> r.deviceId.equals("42") && r.registers.get("22") == 232.0)
                && storedRecords() == 2);
    }

    @Test
    public void inverterLogIsViewedDownloadedAndUploadedOverSftp() throws Exception {
        startWithTwoInverters();
        openDashboard();
        click(R.id.nav_settings);

        // the inverter has no log yet: the view finds none and leaves no empty copy to block a download
        click(R.id.IV_viewlogfile);
        awaitSerialTasks();
        assertFalse(new File(activity.getFilesDir(), "log/42_log.txt").exists());

        write(new File(Hosts.files.inverter, "42_log.txt"), "10:00 boot\n10:05 grid lost\n");
        click(R.id.IV_viewlogfile);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_message) != null && dialogText().contains("grid lost"));
        assertFalse(new File(activity.getFilesDir(), "log/42_log.txt").exists());

        // the view's poller may take the download's signal and its toast: the file and its dialog tell
        File log = new File(activity.getFilesDir(), "log/42_log.txt");
        click(R.id.IV_downloadlogfile);
        waitFor(() -> log.length() == 27 && ShadowDialog.getLatestDialog().findViewById(R.id.tv_message) != null);
        assertEquals("10:00 boot\n10:05 grid lost\n", read(log));

        // the upload sends every log kept here, 43's downloaded earlier too
        write(new File(activity.getFilesDir(), "log/43_log.txt"), "09:00 boot\n");
        click(R.id.IV_uploadlogfile);
        waitFor(() -> "File uploaded successfully".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> new File(Hosts.files.sftpUp, "43_log.txt").length() == 11);
        assertEquals("10:00 boot\n10:05 grid lost\n", read(new File(Hosts.files.sftpUp, "42_log.txt")));
        assertEquals("09:00 boot\n", read(new File(Hosts.files.sftpUp, "43_log.txt")));
    }

    @Test
    public void firmwareListDownloadViewAndUploadToTheInverter() throws Exception {
        startWithTwoInverters();
        write(new File(Hosts.files.firmware, "fw_2.1.bin"), "FIRMWARE 2.1");
        write(new File(Hosts.files.firmware, "fw_2.1.changelog"), "2.1: faster MPPT");
        write(new File(Hosts.files.firmware, "fw_2.0.bin"), "FIRMWARE 2.0");
        openDashboard();
        click(R.id.nav_settings);
        click(R.id.IV_uploadOTA);
        assertTrue(shown() instanceof FirmwareFileListFragment);
        waitFor(() -> laidOut(R.id.RV_FileList).getAdapter() != null);
        assertEquals(2, laidOut(R.id.RV_FileList).getAdapter().getItemCount());
        int v21 = ((TextView) laidOut(R.id.RV_FileList).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.firmwarefile)).getText().toString().equals("fw_2.1") ? 0 : 1;
        View row21 = laidOut(R.id.RV_FileList).findViewHolderForAdapterPosition(v21).itemView;
        View row20 = laidOut(R.id.RV_FileList).findViewHolderForAdapterPosition(1 - v21).itemView;

        click(row21.findViewById(R.id.viewFile));
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_message) != null && dialogText().contains("faster MPPT"));

        click(row20.findViewById(R.id.downloadFile));
        waitFor(() -> "File not found".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(activity.getFilesDir(), "firmwares/fw_2.0.bin").exists());

        click(row21.findViewById(R.id.downloadFile));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("FIRMWARE 2.1", read(new File(activity.getFilesDir(), "firmwares/fw_2.1.bin")));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(shown() instanceof UploadFirmwareFragment);
        assertEquals("2.1: faster MPPT\n", ((TextView) activity.findViewById(R.id.tv_changeLog)).getText().toString());

        // the upload waits until its poller polls, as it would on a real network
        Field uploadPoller = UploadFirmwareFragment.class.getDeclaredField("threadUpdate");
        uploadPoller.setAccessible(true);
        CountDownLatch polling = holdSerialTasks();
        click(R.id.btn_upload);
        Thread firstPoller = (Thread) uploadPoller.get(shown());
        waitFor(() -> firstPoller.getState() == Thread.State.TIMED_WAITING);
        polling.countDown();
        // the poller ends once the upload is done; its last step is then on the main looper
        firstPoller.join(20000);
        idle();
        File sent = new File(Hosts.files.inverter, "fw_2.1.bin");
        assertEquals("FIRMWARE 2.1", read(sent));

        // an upload that outlasts the 25 s timeout ends without touching the dropped dialog
        sent.delete();
        CountDownLatch slow = holdSerialTasks();
        click(R.id.btn_upload);
        Thread secondPoller = (Thread) uploadPoller.get(shown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals("Please try again later..", ShadowToast.getTextOfLatestToast());
        slow.countDown();
        secondPoller.join(20000);
        idle();
        assertEquals("FIRMWARE 2.1", read(sent));

        // uploads that never report: a new tap's poller replaces the last one, and the screen's
        // end, here Android recreating the activity and restoring the screen, ends its own
        CountDownLatch stuck = holdSerialTasks();
        click(R.id.btn_upload);
        Thread thirdPoller = (Thread) uploadPoller.get(shown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        click(R.id.btn_upload);
        Thread fourthPoller = (Thread) uploadPoller.get(shown());
        thirdPoller.join(5000);
        assertFalse(thirdPoller.isAlive());
        recreate();
        fourthPoller.join(5000);
        assertFalse(fourthPoller.isAlive());
        stuck.countDown();

        // declining 2.0, whose changelog is now published, and viewing that changelog keep 2.1
        write(new File(Hosts.files.firmware, "fw_2.0.changelog"), "2.0: first release");
        click(R.id.nav_settings);
        click(R.id.IV_uploadOTA);
        waitFor(() -> laidOut(R.id.RV_FileList).getAdapter() != null);
        row20 = laidOut(R.id.RV_FileList).findViewHolderForAdapterPosition(1 - v21).itemView;
        click(row20.findViewById(R.id.downloadFile));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        // the fetch waits behind a gate until the progress poller polls, as it would on a real network
        CountDownLatch fetching = holdSerialTasks();
        click(row20.findViewById(R.id.viewFile));
        Field threadUpdate = FirmwareListAdapter.class.getDeclaredField("threadUpdate");
        threadUpdate.setAccessible(true);
        Thread poller = (Thread) threadUpdate.get(laidOut(R.id.RV_FileList).getAdapter());
        waitFor(() -> poller.getState() == Thread.State.TIMED_WAITING);
        fetching.countDown();
        // the poller ends once the fetch is done; its last step is then on the main looper
        poller.join(20000);
        idle();
        assertEquals("2.0: first release", read(new File(activity.getFilesDir(), "firmwares/fw_2.0.changelog")));
        assertTrue(new File(activity.getFilesDir(), "firmwares/fw_2.1.bin").exists());
    }

    @Test
    public void uploadOneLogFileToTheLogServer() throws Exception {
        start();
        write(new File(activity.getFilesDir(), "log/42.txt"), "10:00 boot\n");
        new Upload_Log_File(activity, activity, "127.0.0.1", "42").execute().get();
        assertEquals("10:00 boot\n", read(new File(Hosts.files.logServerUp, "42.txt")));
    }
}
