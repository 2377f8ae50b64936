/*
 * Starts MyLocationService when a broadcast arrives, but only while
 * Constants.LOCATION_SERVICE_ENABLED is set and fine location permission is granted; otherwise it
 * does nothing.
 */
package com.br.belreren;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class MyLocationBroadCast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Constants.LOCATION_SERVICE_ENABLED) {

            int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            // Checked on every broadcast because the user can revoke the permission at any time.
            if (permission != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            context.startService(new Intent(context, MyLocationService.class));
        }
    }
}
