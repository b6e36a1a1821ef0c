/*
 * Formats a duration given in milliseconds, dropping leftover milliseconds: 65999 gives 01:05 and
 * 3725000 gives 1:02:05. Locale.US keeps the digits ASCII on any device.
 */
package unnamed;

import java.util.Locale;

public class TimeUtils {

    /**
     * Formats milliseconds as "mm:ss", with the hours in front from one hour on ("h:mm:ss").
     */
    public static String formatTime(int millis) {
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
