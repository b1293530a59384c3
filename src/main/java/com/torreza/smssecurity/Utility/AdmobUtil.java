/*
 * Loads AdMob ads: a static helper loads an interstitial and shows it once it finishes loading,
 * while an instance bound to one banner AdView loads that banner with a listener that reports each
 * ad event through AppUtils.showLog. resumeAd, pauseAd and destroyAd pass straight through to the
 * banner view, each doing nothing when the view is null.
 */
package com.torreza.smssecurity.Utility;

import android.app.Activity;

import com.torreza.smssecurity.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobUtil {
    private AdView mAdView;
    private Activity mActivity;

    public AdmobUtil(AdView mAdView, Activity mActivity) {
        this.mAdView = mAdView;
        this.mActivity = mActivity;
    }

    /**
     * Needs no instance, because the interstitial is created from the given activity and shown
     * from its own load callback.
     */
    public static void generateFullAdd(final Activity activity){

             final InterstitialAd mFullAddView = new InterstitialAd(activity);
                    mFullAddView.setAdUnitId(activity.getString(R.string.admob_full_ad_id));
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mFullAddView.loadAd(adRequest);

                    mFullAddView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            // Guards the show call so it runs only when the ad reports a completed
                            // load.
                            if (mFullAddView.isLoaded()){
                                mFullAddView.show();
                            }
                        }
                    });
    }

    public void loadAdMob(){
        // The request marks the given device ID as a test device; otherwise it is a plain banner
        // request.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("FE705A6AB436658E74F41C478B6D0A39").build();

        // Attached before loadAd below, so the events of this load reach these callbacks.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AppUtils.showLog("Ad is loaded!");
            }

            @Override
            public void onAdClosed() {
                AppUtils.showLog("Ad is closed!");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                AppUtils.showLog("Ad failed to load! error code: " + errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                AppUtils.showLog("Ad left application!");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            } });

        mAdView.loadAd(adRequest);
    }

    public void resumeAd() {
        // Lets a wrapper built with a null AdView accept lifecycle calls without throwing.
        if (null != mAdView) {
            mAdView.resume();
        }
    }

    public void pauseAd() {
        if (null != mAdView) {
            mAdView.pause();
        }
    }

    public void destroyAd() {

        if (null != mAdView) {
            mAdView.destroy();
        }
    }
}
