/*
 * Keeps at most one interstitial ad cached and shows it no more often than a cooldown allows, with
 * all state in this singleton's fields shared by every caller. initialize starts the Mobile Ads
 * SDK and requests the first ad once the SDK reports ready. showInterstitial either shows the
 * cached ad, or calls onDismiss at once when none is ready or the cooldown has not passed, so the
 * caller's follow-up runs through onDismiss either way. Dismissal or a failed show clears the
 * cache and starts the next load.
 */
package com.ixnolix.app.ads

import android.app.Activity
import android.content.Context

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

object AdmobManager {
    /**
     * The check below uses <=, so a call exactly 45 000 ms after the last show is still blocked.
     */
    private const val INTERSTITIAL_COOLDOWN_MILLIS = 45_000L

    private var interstitialAd: InterstitialAd? = null
    private var isLoadingInterstitial = false
    /**
     * Starting at 0 means the first show is never blocked, since now minus 0 is far past the
     * cooldown.
     */
    private var lastInterstitialShownMillis = 0L

    fun initialize(context: Context) {
        MobileAds.initialize(context) {
            loadInterstitial(context)
        }
    }

    fun loadInterstitial(context: Context) {
        // Returns early while an ad is cached or a request is in flight, so repeated calls never
        // stack loads.
        if (interstitialAd != null || isLoadingInterstitial) return

        isLoadingInterstitial = true
        val request = AdRequest.Builder().build()

        InterstitialAd.load(
            context,
            AdmobConfig.INTERSTITIAL_AD_UNIT,
            request,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    isLoadingInterstitial = false
                }

                // Nothing retries here; only a later loadInterstitial call starts a new request.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    interstitialAd = null
                    isLoadingInterstitial = false
                }
            }
        )
    }

    fun showInterstitial(activity: Activity, onDismiss: () -> Unit = {}) {
        val now = System.currentTimeMillis()
        val ad = interstitialAd

        // Example: after a show at t=100 000, a call at t=140 000 gives 40 000 <= 45 000, so the
        // ad is skipped and onDismiss runs immediately.
        if (ad == null || now - lastInterstitialShownMillis <= INTERSTITIAL_COOLDOWN_MILLIS) {
            onDismiss()
            return
        }

        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                interstitialAd = null
                // Setting the time again on dismissal makes the cooldown count from when the ad
                // was closed rather than when it appeared.
                lastInterstitialShownMillis = System.currentTimeMillis()
                loadInterstitial(activity)
                onDismiss()
            }

            // A failed show leaves the timestamp unchanged, so it does not start a cooldown.
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                interstitialAd = null
                loadInterstitial(activity)
                onDismiss()
            }

            override fun onAdShowedFullScreenContent() {
                lastInterstitialShownMillis = System.currentTimeMillis()
            }
        }

        ad.show(activity)
    }
}
