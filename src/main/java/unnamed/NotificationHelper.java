/*
 * Builds the player notification with four buttons, each a broadcast PendingIntent. On the first
 * show it can also make the service a foreground service. Every post uses one id, so each update
 * replaces the notification in place. cancel leaves the foreground state and removes the
 * notification.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.zenletra.watching.model.VideoObject;

/**
 * The player's notification. Its buttons send the broadcasts PlayerService listens for.
 */
public class NotificationHelper {
    /**
     * Using a single id means that notify, startForeground and cancel all work on the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "player";

    private final Service service;
    private final NotificationManager manager;
    private boolean foreground = false;

    public NotificationHelper(Service service) {
        this.service = service;
        manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from API O onward; creating one that already exists with this id does not
        // add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance: no sound on each update.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Player", NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Posts or updates the notification. With startForeground true the service is also made a
     * foreground service, so the paused player survives the screen lock; it stays one until
     * cancel().
     */
    public void show(VideoObject video, boolean playing, boolean startForeground) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(video.getTitle())
                .setContentText(video.getAuthor())
                .addAction(android.R.drawable.ic_media_previous, "Previous", broadcast("action.mwave.ACTION_PLAY_BACK_VIDEO"))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play", broadcast("action.mwave.notification.play.pause"))
                .addAction(android.R.drawable.ic_media_next, "Next", broadcast("action.mwave.ACTION_PLAY_NEXT_VIDEO"))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Close", broadcast("action.mwave.ACTION_NOTIFICATION_CLOSE"));
        Notification notification = builder.build();

        // When the service is already in the foreground, notify with the same id updates its
        // foreground notification.
        if (startForeground) {
            service.startForeground(NOTIFICATION_ID, notification);
            foreground = true;
        } else {
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    @SuppressWarnings("deprecation")
    public void cancel() {
        if (foreground) {
            // stopForeground(true) also removes the notification, and the cancel below covers the
            // case where the service was never in the foreground.
            service.stopForeground(true);
            foreground = false;
        }
        manager.cancel(NOTIFICATION_ID);
    }

    private PendingIntent broadcast(String action) {
        // The intent holds only an action, so it reaches any receiver registered for that action.
        Intent intent = new Intent(action);
        // Every button uses request code 0; the intents differ by action, so each one still gets
        // its own PendingIntent.
        return PendingIntent.getBroadcast(service, 0, intent, flags());
    }

    private static int flags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from API M, and Android requires a mutability flag from API S.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }
}
