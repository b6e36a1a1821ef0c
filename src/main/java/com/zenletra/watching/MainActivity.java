/*
 * Hosts five tabbed screens, keeping the bottom navigation and a ViewPager in step, and starts the
 * floating and player services once overlay permission is available on API 23 and up. Preferences
 * read through AppPreferences decide the ads: while the service is running, neither the banner nor
 * the start interstitial is loaded. Broadcasts reach actionReceiver, which hides the banner once a
 * track is playing or shows a one-time interstitial on leaving the player. The non-cancelable
 * loading dialog is shown before each interstitial request and dismissed by the ad listener on
 * load or on error.
 */
package com.zenletra.watching;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.zenletra.watching.helper.PlayerService;
import com.zenletra.watching.helper.ServiceFloating;
import com.zenletra.watching.ui.BaseMainActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.GenreFragment;
import unnamed.HistoryFragment;
import unnamed.PlaylistFragment;
import unnamed.RelatedVideoFragment;
import unnamed.SearchFragment;
import unnamed.FragmentListPagerAdapter;
import unnamed.BackgroundTask;
import unnamed.AppPreferences;
import unnamed.PlaybackUtils;

public class MainActivity extends BaseMainActivity {

    private GenreFragment genreFragment;
    private SearchFragment searchFragment;
    private PlaylistFragment playlistFragment;
    private HistoryFragment historyFragment;
    private RelatedVideoFragment relatedFragment;

    private ViewPager viewPager;
    private FragmentListPagerAdapter pagerAdapter;
    private BottomNavigationView bottomNavigation;
    /**
     * Last menu item checked by the page listener; it is null until the first page change, when
     * item 0 is unchecked instead.
     */
    private MenuItem selectedMenuItem;
    /**
     * Same object as this, kept so anonymous inner classes can pass the activity as a Context.
     */
    private Activity activity;

    private AppPreferences preferences;
    private View adsLayout;
    private AdView bannerAdView;
    private InterstitialAd interstitialAd;
    private AlertDialog loadingDialog;

    /**
     * Maps each navigation item to a page index that must match the order in which setupViewPager
     * adds fragments; the page change then reaches onPageSelected, which rechecks the menu item,
     * and returning false for any other id leaves the item unselected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.nav_genre:
                    viewPager.setCurrentItem(0);
                    return true;
                case R.id.nav_search:
                    viewPager.setCurrentItem(1);
                    return true;
                case R.id.nav_playlist:
                    viewPager.setCurrentItem(2);
                    return true;
                case R.id.nav_history:
                    viewPager.setCurrentItem(3);
                    return true;
                case R.id.nav_related:
                    viewPager.setCurrentItem(4);
                    return true;
            }
            return false;
        }
    };

    // broadcast receiver
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two actions added in registerActionReceiver arrive here; the banner is
            // hidden only when preferences hold a non-empty current track.
            String action = intent.getAction();
            if ("action.mwave.INTENT_CURRENT_TRACK_PLAYING".equals(action)) {
                if (!TextUtils.isEmpty(preferences.getCurrentTrack())) {
                    hideBannerAd();
                }
            } else if ("action.mwave.INTENT_SHOW_ADS_BACK_PLAYER".equals(action)) {
                showAdsOnBackPlayer();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;
        createLoadingDialog();
        preferences = new AppPreferences(this);
        // The opened flag is set here and in onResume, and cleared in onDestroy and by the exit
        // dialog's Exit button.
        preferences.setAppOpened(true);
        bottomNavigation = (BottomNavigationView) findViewById(R.id.navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);
        // Below API 23 the overlay permission needs no runtime grant, so both services start at
        // once; on newer versions without the permission, the settings screen opens and
        // onActivityResult starts the services after it returns with request code 1234.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //draw over other app permission here
            if (!Settings.canDrawOverlays(this)) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 1234);
            } else {
                startService(new Intent(this, ServiceFloating.class));
                startPlayerServiceDelayed();
            }
        } else {
            startService(new Intent(this, ServiceFloating.class));
            startPlayerServiceDelayed();
        }
        setupViewPager();

        PlaybackUtils.init(this);

        List<String> testDevices = new ArrayList<>();
        testDevices.add("YOUR_TEST_DEVICE_HASH_1");
        testDevices.add("YOUR_TEST_DEVICE_HASH_2");
        AdSettings.addTestDevices(testDevices);

        // Ads are set up after preferences and the loading dialog exist, since both are used by
        // the ad methods; the receiver registered here is unregistered in onDestroy.
        setupBannerAd();
        initInterstitialAds();
        registerActionReceiver();
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code must match the 1234 used in onCreate; while the permission is still
        // denied, the settings screen is opened again, so the user returns to it until it is
        // granted.
        if (requestCode == 1234 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                //Permission is not available
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 1234);
            } else {
                startService(new Intent(this, ServiceFloating.class));
                startPlayerServiceDelayed();
            }
        }
    }

    /**
     * Starts PlayerService about 100 ms after ServiceFloating: the sleep runs in BackgroundTask's
     * doInBackground and startService runs in onPostExecute.
     */
    private void startPlayerServiceDelayed() {
        new BackgroundTask(this) {
            @Override
            public void doInBackground() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                startService(new Intent(activity, PlayerService.class));
            }
        }.start();
    }

    /**
     * Builds the pages in the same order as the navigation switch: genre 0, search 1, playlist 2,
     * history 3, related 4.
     */
    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager());
        List<Fragment> fragments = new ArrayList<>();

        genreFragment = new GenreFragment();
        searchFragment = new SearchFragment();
        playlistFragment = new PlaylistFragment();
        historyFragment = new HistoryFragment();
        relatedFragment = new RelatedVideoFragment();

        fragments.add(genreFragment);
        fragments.add(searchFragment);
        fragments.add(playlistFragment);
        fragments.add(historyFragment);
        fragments.add(relatedFragment);

        pagerAdapter.setFragments(fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // A limit equal to the page count keeps every fragment alive, so none is rebuilt when
        // swiped away; with five pages the limit is 5.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Unchecks the previous item, or item 0 on the first change because page 0 starts
                // checked, then checks and records the item at the new position. The position
                // indexes the menu directly, so menu order must match page order.
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(false);
                } else {
                    bottomNavigation.getMenu().getItem(0).setChecked(false);
                }
                bottomNavigation.getMenu().getItem(position).setChecked(true);
                selectedMenuItem = bottomNavigation.getMenu().getItem(position);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        preferences.setAppOpened(true);
        // PlayerService is restarted only when preferences say it is not running and, on API 23
        // and up, only with overlay permission already granted, so resuming never opens the
        // settings screen.
        if (!preferences.isServiceRunning()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //draw over other app permission here
                if (Settings.canDrawOverlays(this)) {
                    startService(new Intent(activity, PlayerService.class));
                }
            } else {
                startService(new Intent(activity, PlayerService.class));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        preferences.setAppOpened(false);
        unregisterReceiver(actionReceiver);
        // The ads' listeners hold this activity and its loading dialog until the ads are destroyed.
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        // A positive float state is passed on in a broadcast instead of leaving; otherwise the
        // activity reacts only when the playlist fragment returns true. Then, with the service
        // running, it finishes when the player state is positive or else broadcasts a notification
        // close; with no service, it asks through the exit dialog.
        if (preferences.getFloatState() > 0) {
            Intent floatIntent = new Intent("action.mwave.INTENT_FLOAT_SHOW");
            floatIntent.putExtra("showFloat", preferences.getFloatState());
            sendBroadcast(floatIntent);
        } else if (playlistFragment.onBackPressed()) {
            if(preferences.isServiceRunning()) {
                if(preferences.getPlayerState() > 0) {
                    finish();
                } else {
                    sendBroadcast(new Intent("action.mwave.ACTION_NOTIFICATION_CLOSE"));
                }
            } else {
                showExitDialog();
            }
        }
    }

    public void showExitDialog() {
        // Exit clears the opened flag and finishes; the other button cancels the dialog and opens
        // the app's Play Store page built from the package name.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        builder.setTitle("Rate for us")
                .setMessage(activity.getResources().getString(R.string.exit_app_messager))
                .setCancelable(true)
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        preferences.setAppOpened(false);
                        finish();
                    }
                })
                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        PlaybackUtils.openUrl(activity, "https://play.google.com/store/apps/details?id=" + getPackageName());
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    //facebook ads
    public void setupBannerAd() {
        // The banner shows only when the preference value is 1 and no service is running;
        // otherwise the container is hidden and no AdView is created, so bannerAdView stays null.
        adsLayout = findViewById(R.id.layout_ads_facebook);
        if (preferences.getBannerAdsEnabled() == 1 && !preferences.isServiceRunning()) {
            adsLayout.setVisibility(View.VISIBLE);
            loadBannerAd();
        } else {
            adsLayout.setVisibility(View.GONE);
        }
    }

    private void loadBannerAd() {
        //create ad view
        bannerAdView = new AdView(this, preferences.getBannerPlacementId(), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
        adContainer.addView(bannerAdView);

        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        // Request an ad
        bannerAdView.loadAd();
    }

    private void hideBannerAd() {
        // Both checks cover a banner that was never created, as when setupBannerAd hid the
        // container.
        if (adsLayout != null && adsLayout.getVisibility() == View.VISIBLE) {
            adsLayout.setVisibility(View.GONE);
        }
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
    }

    private void loadInterstitialAd() {
        // Destroys any earlier interstitial before replacing it, so only one ad object is held at
        // a time.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        // The ad is shown as soon as it loads, right after the loading dialog closes; on error the
        // dialog is also dismissed, so the non-cancelable dialog does not stay on screen.
        interstitialAd = new InterstitialAd(this, preferences.getInterstitialPlacementId());
        // Set a listener to get notified on changes or when the user interact with the ad.
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                interstitialAd.destroy();
                hideLoadingDialog();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial loaded callback
                hideLoadingDialog();
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        });
        interstitialAd.loadAd();
    }

    private void createLoadingDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.view_dialog_loading, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Back presses and outside touches cannot close it; only hideLoadingDialog does, called
        // from the interstitial listeners.
        builder.setCancelable(false);
        builder.setView(view);
        loadingDialog = builder.create();
        // A transparent window background leaves only the inflated layout visible.
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    private void showLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    private void hideLoadingDialog() {
        // The isShowing check lets it be called when the dialog was never shown or is already
        // gone.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void initInterstitialAds() {
        // The start interstitial follows the banner rule: it is skipped while the service is
        // running and loaded only when its enabled value is 1.
        if (!preferences.isServiceRunning()) {
            loadInterstitialIfEnabled();
        }
    }

    private void loadInterstitialIfEnabled() {
        if (preferences.getStartInterstitialEnabled() == 1) {
            showLoadingDialog();
            loadInterstitialAd();
        }
    }

    private void showInterstitialIfNeeded() {
        if (preferences.getBackPlayerInterstitialEnabled() == 1) {
            showLoadingDialog();
            loadInterstitialWithFloating();
        }
    }

    private void showAdsOnBackPlayer() {
        // Shows the back-player interstitial only while the stored flag is 0; the flag becomes 1
        // even when the ad is disabled or fails, so later broadcasts do nothing until it is
        // cleared.
        if (preferences.getBackPlayerAdsShown() == 0) {
            showInterstitialIfNeeded();
            preferences.setBackPlayerAdsShown(1);
        }
    }

    /**
     * Works like loadInterstitialAd but also drives the floating view: one broadcast hides it just
     * before the ad shows and another asks to show it again after dismissal; on error neither is
     * sent.
     */
    private void loadInterstitialWithFloating() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        interstitialAd = new InterstitialAd(this, preferences.getInterstitialPlacementId());
        // Set a listener to get notified on changes or when the user interact with the ad.
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                //show floating if needed
                sendBroadcast(new Intent("action.mwave.INTENT_SHOW_FLOATING_AFTER_ADS_CLOSE"));
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                interstitialAd.destroy();
                hideLoadingDialog();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial loaded callback
                hideLoadingDialog();
                // hide floating
                sendBroadcast(new Intent("action.mwave.INTENT_HIDE_FLOATING_FOR_SHOW_ADS"));
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        });
        interstitialAd.loadAd();
    }

    private void registerActionReceiver() {
        // The filter lists exactly the two actions that onReceive handles.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.mwave.INTENT_CURRENT_TRACK_PLAYING");
        filter.addAction("action.mwave.INTENT_SHOW_ADS_BACK_PLAYER");
        activity.registerReceiver(actionReceiver, filter);
    }
}
