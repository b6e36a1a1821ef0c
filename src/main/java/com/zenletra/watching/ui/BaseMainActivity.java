/*
 * Listens for the full-screen broadcast for as long as the activity lives. It switches the
 * requested orientation between landscape and unspecified, then announces that the player size
 * changed.
 */
package com.zenletra.watching.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Answers PlayerService's full screen request: full screen is landscape, so the screen is turned
 * for it and given back after, and the service lays the player out again.
 */
public class BaseMainActivity extends AppCompatActivity {

    private BroadcastReceiver fullScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "full" extra counts as false, so the orientation becomes UNSPECIFIED and
            // the system chooses it again.
            setRequestedOrientation(intent.getBooleanExtra("full", false)
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // This is sent on both switches, so the player is laid out again when entering full
            // screen and when leaving it.
            sendBroadcast(new Intent("action.mwave.INTENT_PLAYER_SIZE_CHANGED"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate and unregistering in onDestroy keeps the receiver working while
        // the activity is stopped in the background.
        registerReceiver(fullScreenReceiver, new IntentFilter("action.mwave.INTENT_CHANGE_FULL_SCREEN"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(fullScreenReceiver);
        super.onDestroy();
    }
}
