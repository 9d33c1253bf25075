/*
 * Decodes a gallery image from its uri, recognizes text in it and stores any non-blank result as
 * raw OCR input, clearing the processing flag whether decoding succeeds or not.
 */
package com.ixnolix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.compose.runtime.MutableState
import com.ixnolix.app.util.CameraVinScanner

internal suspend fun addVehicleSheetGalleryScan(
    context: Context,
    uri: Uri?,
    ocrRawInput: MutableState<String>,
    isProcessingImage: MutableState<Boolean>,
) {
    // An image that cannot be decoded is treated as no image
    val bitmap: Bitmap? = try {
        // API 28 and later decode through ImageDecoder; older versions use the deprecated
        // MediaStore call.
        if (Build.VERSION.SDK_INT >= 28) {
            // A null uri throws here, and the catch below turns that into no image.
            val source = ImageDecoder.createSource(context.contentResolver, uri!!)
            ImageDecoder.decodeBitmap(source)
        } else {
            @Suppress("DEPRECATION")
            MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
        }
    } catch (e: Exception) {
        null
    }

    if (bitmap == null) {
        isProcessingImage.value = false
        return
    }

    val recognized = CameraVinScanner.recognizeText(bitmap)
    if (!recognized.isNullOrBlank()) {
        ocrRawInput.value = recognized
    }
    isProcessingImage.value = false
}
