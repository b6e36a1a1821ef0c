/*
 * Registers itself at runtime for ACTION_CLOSE_SYSTEM_DIALOGS and turns the broadcast's "reason"
 * extra into one of two listener callbacks. Call register before key presses should be noticed and
 * unregister when they no longer should; the registered flag makes a repeated or premature
 * unregister do nothing.
 */
package com.zenletra.watching.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Tells the listener when the Home or Recent apps key closes the system dialogs.
 */
public class HardwareReceiver extends BroadcastReceiver {

    public interface Listener {
        void onHomePressed();

        void onRecentAppsPressed();
    }

    private final Context context;
    private Listener listener;
    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * this flag guards the call.
     */
    private boolean registered = false;

    public HardwareReceiver(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The warning is suppressed because ACTION_CLOSE_SYSTEM_DIALOGS is deprecated.
     */
    @SuppressWarnings("deprecation")
    public void register() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only the system sends this, and system broadcasts still reach a non-exported receiver.
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
        registered = true;
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener set, the broadcast is dropped.
        if (listener == null) {
            return;
        }
        String reason = intent.getStringExtra("reason");
        // Any other reason, or no reason at all, calls neither callback.
        if ("homekey".equals(reason)) {
            listener.onHomePressed();
        } else if ("recentapps".equals(reason)) {
            listener.onRecentAppsPressed();
        }
    }
}
