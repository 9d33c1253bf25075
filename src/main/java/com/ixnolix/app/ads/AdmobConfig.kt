/*
 * Holds the AdMob app id and ad unit ids read by the banner and the manager.
 */
package com.ixnolix.app.ads

object AdmobConfig {
    const val APP_ID = "ca-app-pub-0000000000000000~0000000000"
    const val BANNER_AD_UNIT = "ca-app-pub-0000000000000000/1111111111"
    const val INTERSTITIAL_AD_UNIT = "ca-app-pub-0000000000000000/2222222222"
}
