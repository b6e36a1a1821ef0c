/*
 * Wraps one private SharedPreferences file. Every setter uses apply, which writes to disk in the
 * background; later reads in the same process see the new value at once. Some getter and setter
 * pairs share a key under different names, so writing through one name changes what the others
 * return. Every getter falls back to a built-in default when its key is missing.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenletra.watching.R;

/**
 * The app's stored settings and player flags. Some values are read and written under more than
 * one name; each such group shares one key.
 */
public class AppPreferences {
    /**
     * These three keys are public so that other code can store the service settings under the same
     * names.
     */
    public static final String KEY_VIDEO_API_URL = "video_api_url";
    public static final String KEY_SUGGEST_URL = "suggest_url";
    public static final String KEY_API_KEY = "api_key";

    private static final String KEY_APP_OPEN = "app_open";
    private static final String KEY_PLAYER_SHOWING = "player_showing";
    private static final String KEY_PLAYER_MODE = "player_mode";
    private static final String KEY_CURRENT_VIDEO_ID = "current_video_id";
    private static final String KEY_FULL_TYPE = "full_type";

    private final Context context;
    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Each write builds its own editor and applies it, so several puts in a row are separate
     * writes, not one batch.
     */
    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    // App open: setAppOpened / isAppOpen
    public void setAppOpened(boolean opened) {
        putBoolean(KEY_APP_OPEN, opened);
    }

    public boolean isAppOpen() {
        return prefs.getBoolean(KEY_APP_OPEN, false);
    }

    // Player showing: setPlayerShowing / isServiceRunning
    public void setPlayerShowing(boolean showing) {
        putBoolean(KEY_PLAYER_SHOWING, showing);
    }

    /**
     * This returns only the last flag written by setPlayerShowing; it does not ask the system
     * about any running service.
     */
    public boolean isServiceRunning() {
        return prefs.getBoolean(KEY_PLAYER_SHOWING, false);
    }

    // Player mode (0 normal, 1 full screen): setPlayerMode / getPlayerMode / getFloatState
    public void setPlayerMode(int mode) {
        putInt(KEY_PLAYER_MODE, mode);
    }

    public int getPlayerMode() {
        return prefs.getInt(KEY_PLAYER_MODE, 0);
    }

    /**
     * This returns the same stored value as getPlayerMode: 0 for normal, 1 for full screen.
     */
    public int getFloatState() {
        return getPlayerMode();
    }

    // Current video: setCurrentVideoId / getCurrentVideoId / getCurrentTrack
    public void setCurrentVideoId(String videoId) {
        prefs.edit().putString(KEY_CURRENT_VIDEO_ID, videoId).apply();
    }

    public String getCurrentVideoId() {
        // When no video has been stored, this returns an empty string rather than null.
        return prefs.getString(KEY_CURRENT_VIDEO_ID, "");
    }

    public String getCurrentTrack() {
        // This returns the same stored value as getCurrentVideoId.
        return getCurrentVideoId();
    }

    // Full type (MainActivity opened by a tap on the player): setFullType / getPlayerState (1 when set)
    public void setFullType(boolean fullType) {
        putBoolean(KEY_FULL_TYPE, fullType);
    }

    public int getPlayerState() {
        // The boolean is mapped to an int: a stored true gives 1, and false or a missing key gives
        // 0.
        return prefs.getBoolean(KEY_FULL_TYPE, false) ? 1 : 0;
    }

    public boolean isPlayAllowed() {
        // Playing is allowed until false is stored.
        return prefs.getBoolean("play_allowed", true);
    }

    public int getFloatingSize() {
        return prefs.getInt("floating_size", 1);
    }

    public int getBackgroundPlayMode() {
        return prefs.getInt("background_play_mode", 0);
    }

    public int getHardwareKeyAction() {
        return prefs.getInt("hardware_key_action", 0);
    }

    /**
     * No getter for this key exists here.
     */
    public void setHardwareKeyHandling(boolean handling) {
        putBoolean("hardware_key_handling", handling);
    }

    public boolean isLockScreenDialogDisabled() {
        return prefs.getBoolean("lock_screen_dialog_disabled", false);
    }

    public void setLockScreenDialogDisabled(boolean disabled) {
        putBoolean("lock_screen_dialog_disabled", disabled);
    }

    // Repeat modes: 0 = none, 1 = one, 2 = all
    public int getRepeatMode() {
        return prefs.getInt("repeat_mode", 0);
    }

    public void setRepeatMode(int mode) {
        putInt("repeat_mode", mode);
    }

    public boolean isShuffle() {
        return prefs.getBoolean("shuffle", false);
    }

    public void setShuffle(boolean shuffle) {
        putBoolean("shuffle", shuffle);
    }

    public boolean isMusicOnly() {
        return prefs.getBoolean("music_only", false);
    }

    public void setMusicOnly(boolean musicOnly) {
        putBoolean("music_only", musicOnly);
    }

    public int getHistoryIndex() {
        // The stored history counter starts at 0 when nothing has been saved.
        return prefs.getInt("history_index", 0);
    }

    public void setHistoryIndex(int index) {
        putInt("history_index", index);
    }

    public boolean isSleepTimerOn() {
        return prefs.getBoolean("sleep_timer_on", false);
    }

    public void setSleepTimerOn(boolean on) {
        putBoolean("sleep_timer_on", on);
    }

    /**
     * This reads "sleep_timer_millis", while setSleepTimerRemaining writes
     * "sleep_timer_remaining", so a value set through that setter is never returned here.
     */
    public int getSleepTimerMillis() {
        return prefs.getInt("sleep_timer_millis", 0);
    }

    public void setSleepTimerRemaining(int millis) {
        putInt("sleep_timer_remaining", millis);
    }

    // Ads: the three switches are on (1) by default.
    public int getBannerAdsEnabled() {
        // The switches are ints, not booleans, and are 1 until something else is stored.
        return prefs.getInt("banner_ads_enabled", 1);
    }

    public int getStartInterstitialEnabled() {
        return prefs.getInt("start_interstitial_enabled", 1);
    }

    public int getBackPlayerInterstitialEnabled() {
        return prefs.getInt("back_player_interstitial_enabled", 1);
    }

    public int getBackPlayerAdsShown() {
        // A stored counter of shown ads, 0 until set.
        return prefs.getInt("back_player_ads_shown", 0);
    }

    public void setBackPlayerAdsShown(int shown) {
        putInt("back_player_ads_shown", shown);
    }

    public String getBannerPlacementId() {
        // The id in the string resource is used only until a value is stored under this key.
        return prefs.getString("banner_placement_id", context.getString(R.string.banner_placement_id));
    }

    public String getInterstitialPlacementId() {
        return prefs.getString("interstitial_placement_id", context.getString(R.string.interstitial_placement_id));
    }

    // Video data services; a run or test points these at the stand-in in stubs/video-data.
    public String getVideoApiUrl() {
        // The built-in base address is used until something is stored under KEY_VIDEO_API_URL.
        return prefs.getString(KEY_VIDEO_API_URL, "https://www.googleapis.com/youtube/v3");
    }

    public String getSuggestUrl() {
        return prefs.getString(KEY_SUGGEST_URL, "https://suggestqueries.google.com/complete/search");
    }

    public String getApiKey() {
        return prefs.getString(KEY_API_KEY, "");
    }
}
