// Stand-in for the Google Mobile Ads SDK (AdMob), which no package registry serves: only the members
// that the app's ads code calls. No ad network exists here, so the SDK initialises and every load
// fails with "no fill" on the main thread; the banner stays blank.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

internal val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

/**
 * This status has no members; the SDK's InitializationStatus carries a status map per adapter.
 */
class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        mainHandler.post { listener.onInitializationComplete(InitializationStatus()) }
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}

open class AdError(val code: Int, val message: String, val domain: String)

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain) {
    companion object {
        internal fun noFill() = LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads")
    }
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(320, 50)
    }
}

/** A banner view that never receives an ad: it stays empty. */
class AdView(context: Context) : View(context) {
    var adUnitId: String = ""
    private var size: AdSize? = null

    fun setAdSize(size: AdSize) {
        this.size = size
    }

    fun loadAd(request: AdRequest) {}
}
