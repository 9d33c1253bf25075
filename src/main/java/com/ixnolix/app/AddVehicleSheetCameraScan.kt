/*
 * Recognizes text in a captured bitmap, clears the processing flag, then stores any non-blank
 * result.
 */
package com.ixnolix.app

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.ixnolix.app.util.CameraVinScanner

internal suspend fun addVehicleSheetCameraScan(
    bitmap: Bitmap,
    isProcessingImage: MutableState<Boolean>,
    ocrRawInput: MutableState<String>,
) {
    val recognized = CameraVinScanner.recognizeText(bitmap)
    isProcessingImage.value = false

    // Null or blank text keeps the earlier input.
    if (!recognized.isNullOrBlank()) {
        ocrRawInput.value = recognized
    }
}
