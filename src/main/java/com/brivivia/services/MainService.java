/*
 * Listens for UDP datagrams on Constants.PORT_OFFLINE on a background thread and dispatches each
 * one by its type byte. For known inverters it records their status and register readings in the
 * local database, then replies to the sender with an acknowledgement. onStartCommand calls
 * startReceivingMessages, which opens the socket and starts the thread. receiveMessage reads the
 * shared buffer and packet that the thread has just filled, then hands them to recPublish,
 * recConnect or recRegister. Those handlers look devices up through DBManager, and
 * checkInverterAvailable also sets the modelID field that recPublish reads for value scaling.
 * Stored readings can be posted to the server, and they are deleted once the server replies with
 * status true.
 */
package com.brivivia.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brivivia.models.ModelCommunication;
import com.brivivia.models.ModelInverterData;
import com.brivivia.util.ConnectionTask;
import com.brivivia.util.Constants;
import com.brivivia.util.DBManager;
import com.brivivia.util.Utility;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class MainService extends Service implements ConnectionTask.JSONResponseListener {
    /**
     * Returned from onBind so in-process clients can cast it to LocalBinder and call getService to
     * reach this instance.
     */
    private final IBinder iBinder = new LocalBinder();
    String tag = "MainService";
    DatagramSocket receiveSocket;
    DatagramPacket receivePacket;
    /**
     * receiveMessage is the 50-byte buffer behind receivePacket; each datagram overwrites it and
     * the handlers read it in place. ipAddress holds the raw octets of the latest sender.
     */
    byte[] receiveMessage, ipAddress = new byte[4];
    AsyncTask<Void, Void, Void> sendTask;
    Thread listenerThread;
    /**
     * onDestroy clears this; both the listener loop and receiveMessage check it.
     */
    volatile Boolean threadFlag = true;
    /**
     * checkInverterAvailable sets this as a side effect to the model part of the matched device
     * ID, and recPublish reads it to pick the value scaling.
     */
    int modelID = 0;
    Context context;
    SharedPreferences sharedpreferences;

    public void setService(Context context) {
        this.context = context;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(tag, "onStartCommand method is called");
        sharedpreferences = getBaseContext().getSharedPreferences("server_detail", Context.MODE_PRIVATE);
        startReceivingMessages();
        return START_STICKY;
    }

    public void startReceivingMessages() {
        Log.e(tag, "Start Receiving Messages");
        try {
            receiveMessage = new byte[50];
            // Binding fails if the port is taken; the exception is logged and no listener thread
            // starts.
            receiveSocket = new DatagramSocket(Constants.PORT_OFFLINE);
            receiveSocket.setBroadcast(true);
            receivePacket = new DatagramPacket(receiveMessage, receiveMessage.length);
            Runnable receiverTask = new Runnable() {
                @Override
                public void run() {
                    while (threadFlag) {
                        synchronized (this) {
                            try {
                                // The first receive blocks with no timeout. After a packet
                                // arrives, a 1000 ms timeout is set, so later receives throw
                                // SocketTimeoutException after each second without traffic. The
                                // empty catch swallows that, and the loop re-checks threadFlag.
                                receiveSocket.receive(receivePacket);
                                receiveSocket.setSoTimeout(1000);
                                // This runs on the listener thread, so the buffer is handled
                                // before the next receive overwrites it.
                                receiveMessage();
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            };
            listenerThread = new Thread(receiverTask);
            listenerThread.start();
        } catch (Exception e) {
            Log.e(tag, e.toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(tag, "onDestroy ");
        try {
            // Clearing the flag lets the loop end, and closing the socket makes a blocked receive
            // throw so the loop reaches that check. If startup failed, listenerThread is null and
            // the resulting exception is logged.
            threadFlag = false;
            listenerThread.interrupt();
            receiveSocket.close();
        } catch (Exception e) {
            Log.e(tag, e.toString());
        }
    }

    public class LocalBinder extends Binder {
        public MainService getService() {
            return MainService.this;
        }
    }

    void receiveMessage() {

        try {
            if (threadFlag) {
                InetAddress address = receivePacket.getAddress();
                ipAddress = address.getAddress();
                String ipString = ipAddress[0] + "." + ipAddress[1] + "." + ipAddress[2] + "." + ipAddress[3];
                Log.e(tag, "Received : Message from " + ipString + " Thread : " + threadFlag);
                // The second byte holds the message type
                switch (receiveMessage[1]) {
                    case Constants.MSG_PUBLISH:
                        recPublish(receiveMessage, address);
                        break;
                    case Constants.MSG_CONNECT:
                        recConnect(receiveMessage, address);
                        break;
                    case Constants.MSG_REGISTER:
                        recRegister(receiveMessage, address);
                        break;
                    // Search messages and connection acknowledgements are accepted and ignored.
                    case Constants.MSG_SEARCH:
                    case Constants.MSG_CONN_ACK:
                        break;
                    case Constants.MSG_ACT_ACK:
                        Log.e(tag, "Action ack has been received " + receiveMessage[1]);
                        break;
                    default:
                        Log.e(tag, "Received : Unknown Message  " + receiveMessage[0] + receiveMessage[1] + " " + receiveMessage[2] + " " + receiveMessage[3] + " " + receiveMessage[4]);
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(tag, e.toString());
        }
    }

    public void recPublish(byte[] message, InetAddress address) {

        try {
            // Layout read here: byte 0 total length, bytes 3-6 the short ID, and from byte 9
            // onward records of three bytes each.
            int messageLen = message[0];
            Log.e(tag, "Message Publish : " + messageLen + ", " + message.toString());
            String ipString = address.getHostAddress();
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
            Byte slaveArr[] = new Byte[4];
            slaveArr[0] = message[3];
            slaveArr[1] = message[4];
            slaveArr[2] = message[5];
            slaveArr[3] = message[6];
            int shortID = Utility.convert4ByteToInt(slaveArr);
            Log.e(tag, "Message Publish : S ID " + shortID + ", " + checkInverterAvailable(shortID));
            // Unknown short IDs get no database writes and no acknowledgement; the check also
            // refreshes modelID for the scaling below.
            if (checkInverterAvailable(shortID)) {
                DBManager db = new DBManager(getApplicationContext());
                db.open();
                db.updateInverterDeviceStatusBySlaveId(String.valueOf(shortID), "true", df.format(c.getTime()), ipString);
                Constants.IsOnline = true;
                // These are static flags shared with other code: a publish from a known device
                // marks the link online and restarts the counter.
                Constants.timeCounter = 0;
                Log.e("ModelID ", "" + modelID);
                // Each record is a register ID followed by a two-byte value
                for (int offset = 9; offset < (messageLen - 1); offset += 3) {
                    byte registerID = message[offset];
                    byte valueArr[] = new byte[2];
                    valueArr[0] = message[offset + 1];
                    valueArr[1] = message[offset + 2];
                    // Loop bounds: with messageLen 15 the offsets are 9 and 12 (12 < 14), so the
                    // records come from bytes 9-11 and 12-14; offset 15 stops the loop.
                    short value = Utility.convert2ByteToInt(valueArr);
                    Log.e(tag, "Message Publish : R_ID " + registerID + ", " + "Value = " + value + ", Short ID " + shortID);
                    double valueInDouble = Double.valueOf(value);
                        // Register IDs of zero or below are not stored.
                        if(registerID>0) {
                            // Only model 18 is scaled: registers 48, 49 and 25 are divided by 10,
                            // and 51 by 100. A raw 2305 on register 48 is stored as 230.5, and a
                            // raw 4999 on 51 as 49.99; other models store the raw value.
                            if (modelID == 18) {
                                switch (registerID) {
                                    case 48:
                                    case 49:
                                    case 25:
                                        valueInDouble = Double.valueOf(value) / 10;
                                        break;
                                    case 51:
                                        valueInDouble = Double.valueOf(value) / 100;
                                        break;
                                }
                            }
                            // All records from one packet share the timestamp taken from c at the
                            // start of the method.
                            db.insertInverterData(String.valueOf(shortID), String.valueOf(registerID), String.valueOf(valueInDouble), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime()));
                        }
                }
                db.close();
                // Auto sync runs only when the preference holds exactly "true"; a missing
                // preference reads as null, and the literal-first equals returns false for it.
                if ("true".equals(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(Constants.AUTO_SYNC, null))) {
                    pushInverterData();
                }
                // PUB_ACK_LEN must be at least 9 for the writes below; the ack goes back only to
                // the sender's address.
                byte[] arr = new byte[Constants.PUB_ACK_LEN];
                arr[0] = Constants.PUB_ACK_LEN;
                arr[1] = Constants.MSG_PUB_ACK;
                arr[2] = 0;
                arr[3] = 0;
                arr[4] = 0;
                arr[5] = 0;
                arr[6] = 0;
                arr[7] = 0;
                arr[8] = 0;
                Log.e(tag, "ACK Publish sending!");
                this.sendMessage(arr, Constants.PUB_ACK_LEN, ipString, false);
            }
        } catch (
                Exception e)

        {
            Log.e(tag, "Exception : " + e.toString());
        }

    }

    public void recConnect(byte[] message, InetAddress address) {

        try {
            String ipString = address.getHostAddress();
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
            Byte slaveArr[] = new Byte[4];
            // Unlike in a publish message, the short ID here sits in bytes 4-7.
            slaveArr[0] = message[4];
            slaveArr[1] = message[5];
            slaveArr[2] = message[6];
            slaveArr[3] = message[7];
            int shortID = Utility.convert4ByteToInt(slaveArr);
            if (checkInverterAvailable(shortID)) {
                Log.e(tag, "Message Connect : " + shortID + "." + message[4]);
                DBManager db = new DBManager(getApplicationContext());
                db.open();
                db.updateInverterDeviceStatusBySlaveId(String.valueOf(shortID), "true", df.format(c.getTime()), ipString);
                db.close();
                Constants.IsOnline = true;
                Constants.timeCounter = 0;
                byte[] arr = new byte[Constants.CONN_ACK_LEN];
                arr[0] = Constants.CONN_ACK_LEN;
                arr[1] = Constants.MSG_CONN_ACK;
                arr[2] = 0;
                // Byte 3 carries Constants.PUBLISH_TIME cast to a byte, so only its lowest eight
                // bits are sent; CONN_ACK_LEN must be at least 5.
                arr[3] = (byte) Constants.PUBLISH_TIME;
                arr[4] = 0;
                Log.e(tag, "ACK Connect sending! ");
                this.sendMessage(arr, Constants.CONN_ACK_LEN, ipString, false);
            }
        } catch (
                Exception e)

        {
            Log.e(tag, "Exception : " + e.toString());
        }

    }

    /**
     * Reports whether any stored inverter matches the short ID. On a match it sets modelID from
     * the last matching row, so a device ID of 0000018.00001234 gives modelID 18. With no match
     * modelID keeps its previous value. A first part that is not a number throws out of this
     * method to the caller's catch.
     */
    private boolean checkInverterAvailable(int shortID) {
        boolean connectSuccess = false;
        DBManager db = new DBManager(getApplicationContext());
        db.open();
        Cursor cursor = db.fetchInverter(String.valueOf(shortID));

        if (cursor.getCount() == 0) {
            connectSuccess = false;
        } else {
            connectSuccess = true;
            if (cursor.moveToFirst()) {
                do {
                    // The model ID is the part of the device ID before the dot
                    String deviceID = cursor.getString(cursor.getColumnIndex("inverter_device_id"));
                    String spiltValues[] = deviceID.split("\\.");
                    modelID = Integer.valueOf(spiltValues[0]);

                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        return connectSuccess;
    }

    public void recRegister(byte[] message, InetAddress address) {
        try {
            Log.e(tag, "Message Register : " + message.toString());
            Byte arr[] = new Byte[3];
            arr[0] = message[2];
            arr[1] = message[3];
            arr[2] = message[4];
            Byte shortArr[] = new Byte[4];
            shortArr[0] = message[5];
            shortArr[1] = message[6];
            shortArr[2] = message[7];
            shortArr[3] = message[8];
            // The model ID comes from bytes 2-4 and the short ID from bytes 5-8. Model 18 with
            // short ID 1234 becomes 0000018.00001234, the form that checkInverterAvailable splits
            // at the dot.
            int modelId = Utility.convert3ByteToInt(arr);
            int shortId = Utility.convert4ByteToInt(shortArr);

            String deviceID = String.format("%07d", modelId) + "." + String.format("%08d", shortId);

            DBManager db;
            String id = null;
            db = new DBManager(getApplicationContext());
            db.open();
            // All inverters are scanned and compared exactly; if several rows match, the _id of
            // the last one is kept.
            Cursor cursor = db.fetchInverters();
            if (cursor.getCount() != 0) {
                if (cursor.moveToFirst()) {
                    do {
                        Log.e(tag, "Register Message : Receive Device ID - " + deviceID + " : DB slave Id - " + cursor.getString(cursor.getColumnIndex("inverter_device_id")));
                        if (cursor.getString(cursor.getColumnIndex("inverter_device_id")).equals(deviceID)) {
                            id = cursor.getString(cursor.getColumnIndex("_id"));
                        }
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            db.close();

            // An unregistered device ID gets no acknowledgement.
            if (id == null)
                return;

            String ipString = address.getHostAddress();
            byte[] arr2 = new byte[Constants.REG_ACK_LEN];
            arr2[0] = Constants.REG_ACK_LEN;
            arr2[1] = Constants.MSG_REG_ACK;
            // The row _id goes out lowest byte first: _id 300 is sent as 44, 1, 0, 0.
            arr2[2] = (byte) (Integer.valueOf(id) & 0xFF);
            arr2[3] = (byte) ((Integer.valueOf(id) >> 8) & 0xFF);
            arr2[4] = (byte) ((Integer.valueOf(id) >> 16) & 0xFF);
            arr2[5] = (byte) ((Integer.valueOf(id) >> 24) & 0xFF);
            arr2[6] = 0;
            arr2[7] = 50;
            arr2[8] = 0;
            Log.e(tag, "ACK Register sending!");
            this.sendMessage(arr2, Constants.REG_ACK_LEN, ipString, false);

        } catch (
                Exception e)

        {
            Log.e(tag, e.toString());
        }
    }

    /**
     * Opens a fresh socket for each message, closes it in finally, and sends to
     * Constants.PORT_OFFLINE on IP. Failures are only printed and len is returned either way, so
     * the result does not signal success. All calls in this class pass isBroadcast false.
     */
    public int sendMessage(byte[] messageArr, int len, String IP, boolean isBroadcast) {

        DatagramSocket sendSocket = null;

        try {
            sendSocket = new DatagramSocket();
            if (isBroadcast) {
                sendSocket.setBroadcast(true);
            }
            InetAddress IPAddress = InetAddress.getByName(IP);
            DatagramPacket sendPacket = new DatagramPacket(messageArr, len, IPAddress, Constants.PORT_OFFLINE);
            sendSocket.send(sendPacket);
            Log.e(tag, "Sent Message to " + IP + " , Message : " + messageArr.toString());
        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            if (sendSocket != null) {

                sendSocket.close();
            }
        }
        return len;
    }

    // auto sync: posts the stored records as the Settings push does; the reply comes to OnJSONResponse
    void pushInverterData() {
        String data = fetchInverterDataRecords(getApplicationContext());
        // With no stored records, no request is made.
        if (!data.equals("")) {
            List<ModelCommunication> dataList = new ArrayList<ModelCommunication>();
            dataList.add(new ModelCommunication("inverter_data", data));
            // Passing this as the listener means the server reply arrives in OnJSONResponse.
            new ConnectionTask(this, dataList, false).execute(Constants.API_PUSH_IVERTER_DATA);
        }
    }

    @Override
    public void OnJSONResponse(Object response) {
        try {
            // The response must be a JSON string; a reply that is not a string or cannot be parsed
            // is logged, and the stored rows are kept.
            JSONObject object = new JSONObject((String) response);
            if (object.getString("status").equals("true")) {
                DBManager dbManager = new DBManager(getApplicationContext());
                dbManager.open();
                // Rows are deleted only after the server answers with status true.
                dbManager.deleteInvertersLimitedData();
                dbManager.close();
            }
        } catch (Exception e) {
            Log.e(tag, e.toString());
        }
    }

    // the latest stored records as "id,acc_id,value,created_date;..." for push_inverter_data
    public static String fetchInverterDataRecords(Context context) {
        ArrayList<ModelInverterData> deviceData = new ArrayList<ModelInverterData>();
        // Every row ends with ';', so two rows give a,b,c,d;e,f,g,h; with a trailing separator,
        // and no rows give the empty string that pushInverterData checks for.
        String data = "";

        try {

            DBManager dbManager = new DBManager(context);
            dbManager.open();
            Cursor c = dbManager.fetchInvertersDataByLimit();

            if (c.getCount() != 0) {
                if (c.moveToFirst()) {
                    do {

                        String deviceId = String.valueOf(c.getString(c.getColumnIndex("inverter_id")));
                        String accId = String.valueOf(c.getString(c.getColumnIndex("acc_id")));
                        String value = String.valueOf(c.getString(c.getColumnIndex("value")));
                        String createdDate = c.getString(c.getColumnIndex("created_date"));


                        ModelInverterData inverterData = new ModelInverterData("", deviceId, accId, value, createdDate);
                        deviceData.add(inverterData);

                    } while (c.moveToNext());
                }
            }
            c.close();
            dbManager.close();
        } catch (Exception e) {
            Log.e("MainService", e.toString());
        }

        for (int i = 0; i < deviceData.size(); i++) {
            data = data + deviceData.get(i).getDeviceId() + ","
                    + deviceData.get(i).getAccId() + ","
                    + deviceData.get(i).getValue() + ","
                    + deviceData.get(i).getCreatedDate() + ";";
        }
        return data;
    }
}
