/*
 * Keeps a package-added receiver registered from onCreate to onDestroy and turns each such event
 * into an in-app broadcast.
 */
package com.velnenor.centralappsbrasil.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.velnenor.centralappsbrasil.utils.Logger;

/**
 * While it runs, listens for newly installed packages and tells this app with the broadcast
 * com.velnenor.centralappsbrasil.newappdetected, so the screen refreshes the installed state.
 */
public class NotificationService extends Service {

    private BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.LOGI(NotificationService.class.getSimpleName(), "Package installed " + intent.getData());
            Intent newAppIntent = new Intent("com.velnenor.centralappsbrasil.newappdetected");
            // Limits delivery to receivers in this app's own package.
            newAppIntent.setPackage(getPackageName());
            sendBroadcast(newAppIntent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package-added intents carry a package: data URI, and a filter with no data scheme would
        // not match them.
        filter.addDataScheme("package");
        registerReceiver(mPackageReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if it is killed, so listening resumes.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Must pair with the registration in onCreate.
        unregisterReceiver(mPackageReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
