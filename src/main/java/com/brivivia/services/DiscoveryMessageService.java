/*
 * Broadcasts a UDP advertise packet to the local subnet, again and again, while the service runs.
 * onStartCommand starts a background thread. Whenever the device is not on mobile data, that
 * thread calls callSendDiscoveryMessage and then waits Constants.DISCOVERY_THREAD_TIME before the
 * next round. Each call builds the packet from the device's IP address and the current time and
 * date, then sends it once from a fresh AsyncTask on the thread pool. onDestroy cancels the latest
 * send task and stops the thread through the shared volatile threadFlag and an interrupt.
 */
package com.brivivia.services;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.brivivia.util.Constants;
import com.brivivia.util.Utility;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class DiscoveryMessageService extends Service {
    String tag = "DiscoveryMessageService";
    AsyncTask<Void, Void, Void> sendTask;
    Thread thread;
    /**
     * The discovery thread reads this on each loop and onDestroy clears it; it is volatile so the
     * thread sees the change without locking.
     */
    volatile Boolean threadFlag = true;
    Activity context;

    public void setContext(Activity context) {
        this.context = context;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e(tag, "onStartCommand method is called");
        Runnable discovery = new Runnable() {
            @Override
            public void run() {

                while (threadFlag) {
                    // The lock is the Runnable itself, which wait() requires; nothing notifies it,
                    // so the wait ends only by timeout or by the interrupt from onDestroy.
                    synchronized (this) {
                        try {
                            // Discovery is only broadcast on the local network, not over mobile data
                            if (!Utility.isMobileDataConnected(getApplicationContext())) {
                                callSendDiscoveryMessage();
                                this.wait(Constants.DISCOVERY_THREAD_TIME);
                            }

                        } catch (Exception e) {
                            // An interrupt lands here as InterruptedException; the loop then
                            // re-reads threadFlag and exits if onDestroy cleared it.
                            Log.e(tag, e.toString());
                        }
                    }
                }
            }
        };

        thread = new Thread(discovery);
        thread.start();
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again and starts a new discovery thread.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.e(tag, "OnDestroy method is called");
        super.onDestroy();
        // Only the task held in sendTask, the one created most recently, is cancelled, because
        // each call to callSendDiscoveryMessage replaces that field.
        stopSendTask();
        threadFlag = false;
        // ends the discovery thread's wait, so it sees the flag now
        if (thread != null) {
            thread.interrupt();
        }
    }

    public void callSendDiscoveryMessage() {
        sendTask = new AsyncTask<Void, Void, Void>() {
            DatagramSocket sendSocket;
            Boolean loopFlag = true;

            @Override
            protected Void doInBackground(Void... params) {
                int intAddress = Utility.getIpAddress(getApplicationContext());
                int mask = 0x000000FF;
                // The lowest byte of the address is taken as the first octet: for 0x6401A8C0 this
                // gives i=192, j=168, k=1, l=100, and the broadcast target becomes 192.168.1.255.
                int i = mask & intAddress,
                        j = (intAddress >> 8) & mask,
                        k = (intAddress >> 16) & mask,
                        l = (intAddress >> 24) & mask;
                final String mobileIPAddress = String.format("%d.%d.%d.255", i, j, k);
                Log.e(tag, "Mobile IP " + mobileIPAddress);
                byte[] toSendArray;
                int dateArr[] = Utility.splitCurrentDate();
                int offset = 0;
                // Layout: byte 0 length, byte 1 message type, bytes 2-5 the four address octets,
                // bytes 6-9 the seconds value lowest byte first, byte 10, then bytes 11-13 the
                // three values from splitCurrentDate; ADV_LEN below 14 would throw
                // ArrayIndexOutOfBoundsException.
                toSendArray = new byte[Constants.ADV_LEN];
                toSendArray[offset++] = Constants.ADV_LEN;
                toSendArray[offset++] = Constants.MSG_ADVERTISE;

                toSendArray[offset++] = (byte) i;
                toSendArray[offset++] = (byte) j;
                toSendArray[offset++] = (byte) k;
                toSendArray[offset++] = (byte) l;
                // one reading of the clock for all four bytes
                int seconds = Utility.convertCurrentTimeSeconds();
                // Lowest byte first: seconds 0x00012C05 is sent as 0x05, 0x2C, 0x01, 0x00.
                toSendArray[offset++] = (byte) ((seconds) & mask);
                toSendArray[offset++] = (byte) ((seconds >> 8) & mask);
                toSendArray[offset++] = (byte) ((seconds >> 16) & mask);
                toSendArray[offset++] = (byte) ((seconds >> 24) & mask);

                toSendArray[offset++] = 0;
                toSendArray[offset++] = (byte) dateArr[0];
                toSendArray[offset++] = (byte) dateArr[1];
                toSendArray[offset++] = (byte) dateArr[2];
                // Byte 10, written as zero above, is replaced here; the constant expression (byte)
                // 12 + 14 evaluates to 26.
                toSendArray[10] = (byte) 12 + 14;
                // loopFlag is cleared just before send. A failure while creating the socket or
                // resolving the address therefore retries, but a failed send ends the loop after
                // one attempt.
                while (loopFlag) {
                    try {
                        sendSocket = new DatagramSocket();
                        sendSocket.setBroadcast(true);
                        InetAddress.getByName(mobileIPAddress);
                        InetAddress IPAddress = InetAddress.getByName(mobileIPAddress);
                        int port = Constants.PORT_OFFLINE;
                        Log.e("Discovery ", " Port : " + port + " IP : " + IPAddress);
                        DatagramPacket sendPacket = new DatagramPacket(toSendArray, Constants.ADV_LEN, IPAddress, port);

                        loopFlag = false;
                        sendSocket.send(sendPacket);
                        Log.e(tag, "message sent to " + intAddress);
                        Log.e(tag, "Discovery message has been published!");
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Each attempt closes its socket whether or not the send succeeded.
                        if (sendSocket != null)
                            sendSocket.close();
                    }
                }
                return null;
            }
        };
        sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public void stopSendTask() {
        if (sendTask != null)
            sendTask.cancel(true);
    }

}
