/*
 * Shows a round close icon in its own overlay window, fixed at the bottom centre of the screen,
 * and drives it from four broadcasts. One broadcast shows the icon, one hides it and clears the
 * highlight, and two turn the red highlight on and off. The window can neither take focus nor take
 * touches, so touches pass through it and the drag is tracked somewhere else. The window and the
 * receiver are created in onCreate and removed in onDestroy, so the broadcasts only work while the
 * service runs.
 */
package com.zenletra.watching.helper;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import unnamed.PlaybackUtils;

/**
 * Shows the close target at the bottom of the screen while the floating player is dragged.
 * Dropping the player on it is handled by PlayerService; this only shows and marks it.
 */
public class ServiceFloating extends Service {

    /**
     * This is an ARGB value: black with alpha 0x99, which is 153 of 255.
     */
    private static final int COLOR_NORMAL = 0x99000000;
    private static final int COLOR_OVER = Color.RED;

    private WindowManager windowManager;
    private ImageView closeView;
    private GradientDrawable background;

    /**
     * The receiver reads closeView and background, so it must not get a broadcast before onCreate
     * has set them; registerActionReceiver runs last there for that reason.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.mwave.INTENT_SHOW_DELETE_FLOATING".equals(action)) {
                closeView.setVisibility(View.VISIBLE);
            } else if ("action.mwave.INTENT_HIDDEN_DELETE_FLOATING".equals(action)) {
                // The highlight is cleared before hiding, so the next drag starts in the normal
                // colour even if the player was let go over the target.
                setOver(false);
                closeView.setVisibility(View.GONE);
            } else if ("action.mwave.INTENT_MOVE_TO_FLOATING_BOTTOM".equals(action)) {
                setOver(true);
            } else if ("action.mwave.INTENT_REMOVE_TO_FLOATING_BOTTOM".equals(action)) {
                setOver(false);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // The drawable is kept in a field so that setOver can recolour this same background in
        // place.
        background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(COLOR_NORMAL);

        int padding = dpToPx(12);
        closeView = new ImageView(this);
        closeView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeView.setBackground(background);
        closeView.setPadding(padding, padding, padding, padding);
        // Hidden until a drag starts.
        closeView.setVisibility(View.GONE);

        // FLAG_NOT_TOUCHABLE passes every touch on to the windows below, so the icon can never
        // catch the drop itself.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                PlaybackUtils.windowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // With BOTTOM gravity, y lifts the window up from the bottom edge; 24 dp is 72 px at
        // density 3.
        params.y = dpToPx(24);
        windowManager.addView(closeView, params);

        registerActionReceiver();
    }

    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.mwave.INTENT_SHOW_DELETE_FLOATING");
        filter.addAction("action.mwave.INTENT_HIDDEN_DELETE_FLOATING");
        filter.addAction("action.mwave.INTENT_MOVE_TO_FLOATING_BOTTOM");
        filter.addAction("action.mwave.INTENT_REMOVE_TO_FLOATING_BOTTOM");
        // From API 33 a runtime receiver must say whether it is exported; RECEIVER_NOT_EXPORTED
        // lets only this app's broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, filter);
        }
    }

    /**
     * Marks the target (selected, red) while the player is over it.
     */
    private void setOver(boolean over) {
        closeView.setSelected(over);
        background.setColor(over ? COLOR_OVER : COLOR_NORMAL);
    }

    private int dpToPx(int dp) {
        // Scales by the screen density and rounds, so 12 dp at density 2.75 gives 33 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDestroy() {
        // The receiver is removed before the view, so no late broadcast can touch a view that has
        // left the window.
        unregisterReceiver(actionReceiver);
        windowManager.removeView(closeView);
        super.onDestroy();
    }
}
