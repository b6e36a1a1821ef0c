package com.zenletra.watching.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Answers PlayerService's full screen request, so the service lays the player out again.
 */
public class BaseMainActivity extends AppCompatActivity {

    private BroadcastReceiver fullScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendBroadcast(new Intent("action.mwave.INTENT_PLAYER_SIZE_CHANGED"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(fullScreenReceiver, new IntentFilter("action.mwave.INTENT_CHANGE_FULL_SCREEN"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(fullScreenReceiver);
        super.onDestroy();
    }
}
