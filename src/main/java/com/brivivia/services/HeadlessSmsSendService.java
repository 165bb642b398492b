/*
 * A Service whose onBind returns null and which defines no other behaviour beyond the base class.
 */
package com.brivivia.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HeadlessSmsSendService  extends Service {

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
}
