/*
 * Gives MainActivity the device's last known GPS position as a JSON object holding longitude and
 * latitude strings. A call first checks fine-location permission; if it is missing, the call asks
 * the activity for it and returns null, so the caller must call again after the user answers. With
 * permission, the call registers a GPS listener, which unregisters itself after its first fix, and
 * then reads the cached last fix at once. An early call can therefore return null, while later
 * calls see the newer fix; removeUpdates stops the listener from outside.
 */
package com.dorvitra.nfctool.utils;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorvitra.nfctool.ui.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentLocationManager {

    private Context mContext;
    private MainActivity mActivity;
    private LocationManager mLocationManager;
    private Toast mToast;
    /**
     * One listener instance is reused, so registering it again replaces its earlier request
     * instead of adding a second one; its only job is to stop updates once a fix arrives.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                mLocationManager.removeUpdates(this);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    public CurrentLocationManager(Context mContext, MainActivity mActivity) {
        this.mContext = mContext;
        this.mActivity = mActivity;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public JSONObject getCurrentLocation() {
        if (!isPermissionsGranted()) {
            requestPermissions();
            return null;
        }
        try {
            // Asks for updates at most every 500 ms or every 1 m of movement; because no Looper is
            // passed, the calling thread must have one.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500,
                    1, mLocationListener);
            // Returns at once with the cached fix, not the one just requested, and gives null when
            // GPS has none yet.
            Location lastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastLocation == null) {
                return null;
            }
            JSONObject geo = new JSONObject();
            try {
                // Numbers become strings by concatenation, so a longitude of 13.4 is stored as
                // "13.4".
                geo.put("longitude", lastLocation.getLongitude() + "");
                geo.put("latitude", lastLocation.getLatitude() + "");
            } catch (JSONException e) {
                Log.e("Error", e.getLocalizedMessage());
                return null;
            }
            return geo;
        } catch (SecurityException e) {
            Log.e("Error", "Security exception");
        }
        return null;
    }

    /** Stops the GPS updates that getCurrentLocation started; its next call starts them again. */
    public void removeUpdates() {
        mLocationManager.removeUpdates(mLocationListener);
    }

    private boolean isPermissionsGranted() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    private void requestPermissions() {
        // Request code 114 identifies this request in the activity's permission-result callback.
        ActivityCompat.requestPermissions(mActivity , new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
        }, 114);
    }

    /**
     * Function to show settings alert dialog
     * */
    private void showSettingAlert() {
        // Offers to open the system location-source settings, while Cancel only closes the dialog.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);

        // Setting Dialog Title
        alertDialog.setTitle("GPS setting!");

        // Setting Dialog Message
        alertDialog.setMessage("GPS is not enabled, Do you want to go to settings menu? ");

        // On pressing Settings button
        alertDialog.setPositiveButton("Setting", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mActivity.startActivity(intent);
                dialog.dismiss();
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }
}
