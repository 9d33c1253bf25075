package com.ixnolix.app

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.graphics.toArgb

import com.ixnolix.app.ads.AdmobManager

class MainActivity : ComponentActivity() {
    /**
     * The ad SDK is initialised before the content is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialize the AdMob SDK.
        AdmobManager.initialize(this)
        // SystemBarStyle.dark() keeps the bar icons white over the ink
        // background on both the status and navigation bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(ink.toArgb()),
            navigationBarStyle = SystemBarStyle.dark(ink.toArgb())
        )
        // Edge-to-edge is enabled before content is set, so the first frame already draws behind
        // both bars.
        setContent { IxnolixApp() }
    }
}
