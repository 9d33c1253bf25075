/*
 * Embeds a standard-size AdMob banner view in Compose, centered in a full-width strip of fixed
 * height painted with the app's Ink color.
 */
package com.ixnolix.app.ads

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.ixnolix.app.Ink

@Composable
fun AdmobBanner(modifier: Modifier = Modifier) {
    // The fixed 52 dp height holds the strip's size steady, so the layout around it stays the same
    // before and after an ad loads.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(Ink),
        contentAlignment = Alignment.Center
    ) {
        // The factory runs only when the view is created, not on recomposition, so size, unit id
        // and the single load request are applied once per view.
        AndroidView(
            modifier = Modifier.fillMaxWidth(),
            factory = { context ->
                AdView(context).apply {
                    setAdSize(AdSize.BANNER)
                    adUnitId = AdmobConfig.BANNER_AD_UNIT
                    loadAd(AdRequest.Builder().build())
                }
            }
        )
    }
}
