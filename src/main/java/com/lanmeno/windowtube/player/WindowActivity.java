/*
 * Entry screen with no layout of its own: it makes sure the overlay permission is held, then turns
 * the launching intent into a call on WindowViewService and finishes. onCreate checks the
 * permission and either runs straight away or opens the system overlay settings screen;
 * onActivityResult then rechecks and either runs or exits. The static flags outlive each instance,
 * so a granted permission and a successful network check are not repeated for later launches in
 * the same process.
 */
package com.lanmeno.windowtube.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.GoogleApiAvailability;
import com.lanmeno.windowtube.WindowApplication;
import com.lanmeno.windowtube.newplayer.WindowViewService;

public class WindowActivity extends AppCompatActivity {

    private static final String TAG = "WindowActivity";

    private static boolean overlayGranted;
    private static boolean networkChecked;

    public static boolean isGooglePlayAvailable(Activity context) {
        // Result code 0 is ConnectionResult.SUCCESS; any other status counts as unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0;
    }

    private boolean hasNetwork() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = null;
        if( connMgr != null )
            networkInfo = connMgr.getActiveNetworkInfo();

        // Returns false only when an active network record exists and reports not connected; a
        // missing manager or no active network yields true.
        return networkInfo == null || networkInfo.isConnected();
    }


    public void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 113 ties the settings screen's return to onActivityResult.
            if (!Settings.canDrawOverlays(WindowActivity.this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 113);

                Toast.makeText(WindowActivity.this, "'Draw Over other Apps' Permission is required to run this app!",
                        Toast.LENGTH_LONG).show();
            } else {
                // Already granted: only the flag is set, and runWindow is not called from here.
                overlayGranted = true;
            }

        }
    }


    public void checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            overlayGranted = Settings.canDrawOverlays(WindowActivity.this);
        } else
            overlayGranted = true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the overlay settings request is handled; the result code is ignored and the setting
        // itself is read instead.
        if (requestCode == 113) {

            // On Android 8.0/8.1 the overlay permission is reported late, so check again after a delay
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkOverlayPermission();
                        if (overlayGranted)
                            runWindow();
                        else {
                            Toast.makeText(WindowActivity.this, "Permission not granted! Exiting the app...", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                },1000);
            } else {
                checkOverlayPermission();
                if (overlayGranted)
                    runWindow();
                else {
                    Toast.makeText(WindowActivity.this, "Permission not granted! Exiting the app...", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rechecked on each launch until it succeeds once; the value is only logged here.
        if (!networkChecked)
            networkChecked = hasNetwork();
        Log.d(TAG, "onCreate: WindowActivity "+networkChecked+" getintent()="+getIntent().toString());

        // Skips the settings lookup when an earlier instance already saw the permission.
        if (!overlayGranted) {
            checkOverlayPermission();
        }

        if (overlayGranted) {
            runWindow();

        } else {
            // Below API 23 this is not reached, because checkOverlayPermission grants the
            // permission there.
            requestOverlayPermission();

        }

    }

    public void runWindow() {

        Log.d(TAG, "runWindow: " + getIntent() + " | "  + (getIntent().getExtras()!= null ? getIntent().getExtras().getString("EXTRA_STREAM") : "NULL"));


        if (getIntent() == null) {
            finish();
            return;
        }

        // For shared or opened links, plain-text EXTRA_TEXT wins over the intent's data URI, and
        // the activity finishes even when neither is present, without reaching the action switch.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) || Intent.ACTION_SEND.equals(getIntent().getAction())){

            String uri;

            if (getIntent().hasExtra(Intent.EXTRA_TEXT) && "text/plain".equals(getIntent().getType())){
                uri = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                WindowViewService.startServiceWithData(WindowActivity.this, WindowViewService.class, uri);

            }else if (getIntent().getData() != null){
                uri = getIntent().getDataString();
                WindowViewService.startServiceWithData(WindowActivity.this, WindowViewService.class, uri);

            }

            finish();
            return;
        }


        // A missing action is treated as ACTION_MAIN.
        final String action = getIntent() != null ? getIntent().getAction() != null ? getIntent().getAction() : Intent.ACTION_MAIN : Intent.ACTION_MAIN;

        switch (action) {
            case Intent.ACTION_MAIN:
                // Play Services availability is queried only while the application's cached flag
                // is false; once it is true, it is not asked again.
                if (!WindowApplication.getInstance().isGooglePlayAvailable()) {
                    boolean googlePlay = isGooglePlayAvailable(WindowActivity.this);
                    WindowApplication.getInstance().setGooglePlayAvailable(googlePlay);
                }


               if (getIntent().hasExtra("FCM_PAYLOAD")) {

                   String s = getIntent().getExtras().getString("FCM_PAYLOAD");

                   if (!URLUtil.isNetworkUrl(s))
                       s = "PL-DIALOG://" + s;

                   WindowViewService.startServiceWithData(WindowActivity.this, WindowViewService.class, s);
               }else
                    WindowViewService.showService(WindowActivity.this, WindowViewService.class);

                break;
            // SHOW and RESTORE both just show the service.
            case "SHOW":
            case "RESTORE": {
                WindowViewService.showService(WindowActivity.this, WindowViewService.class);
                break;
            }
            case "CLOSE": {
                WindowViewService.closeService(WindowActivity.this, WindowViewService.class);
                break;
            }
        }

        // Unmatched actions reach only this finish.
        finish();
    }
}
