package com.ixnolix.app.util

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Lightweight heuristic scanner for Vehicle Identification Numbers (VIN) and Chassis Numbers
 * using Google ML Kit Text Recognition.
 */
object CameraVinScanner {

    /**
     * One recognizer client is shared by every call to this object rather than built per image.
     */
    private val textRecognizer: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    /**
     * Never throws for a recognition failure: a failed pass returns an empty string, the same as
     * an image with no text, so callers cannot tell the two apart.
     */
    suspend fun recognizeText(bitmap: Bitmap): String = suspendCancellableCoroutine { continuation ->
        val image = InputImage.fromBitmap(bitmap, 0)
        // Rotation is passed as 0, so the bitmap is read exactly as it is oriented.
        textRecognizer.process(image)
            .addOnSuccessListener { visionText: Text ->
                continuation.resume(visionText.text)
            }
            .addOnFailureListener { e ->
                continuation.resume("")
            }
    }

    /**
     * Parses a block of raw OCR text and finds patterns matching a standard VIN (17 chars)
     * or chassis/serial tags (8-16 characters containing a dash).
     */
    @Throws(IOException::class)
    fun extractCandidates(recognizedText: String): List<String> {
        // Candidates keep the order they are found, line by line and then word by word.
        val candidates = mutableListOf<String>()
        // Uppercasing here makes the later duplicate checks case-insensitive with respect to the
        // OCR output.
        val lines = recognizedText.lines().map { it.trim().uppercase() }

        for (line in lines) {
            // Split by whitespace and common delimiters
            val words = line.split(Regex("[\\s,;:]+"))
            // Word length is checked before stripping, so a word of 21 or more raw characters is
            // skipped even if it would shrink to 17.
            for (word in words) {
                // Heuristic: VIN/Chassis/Serial plates are typically between 8 and 20 characters
                if (word.length in 8..20) {
                    // Keep only letters, digits and dashes
                    val alphanumeric = word.filter { it.isLetterOrDigit() || it == '-' }
                    // Check if it matches standard VIN length exactly (17) or has an internal serial pattern
                    if (alphanumeric.length == 17 || (alphanumeric.length in 8..16 && alphanumeric.contains("-"))) {
                        // Stripped text is stored, so "ABC-1234." is added as "ABC-1234".
                        candidates.add(alphanumeric)
                    }
                }
            }
            
            // Heuristic: Catch VINs broken up by spaces or punctuation within a line
            val pureAlphanumeric = line.filter { it.isLetterOrDigit() }
            // The whole line minus all non-alphanumerics is tested too, so "1HG CM826 33A004352"
            // joins into one 17-character candidate. Dashes are dropped here, unlike in the word
            // pass.
            if (pureAlphanumeric.length == 17 && !candidates.contains(pureAlphanumeric)) {
                candidates.add(pureAlphanumeric)
            }
        }

        // The word pass can add the same value twice, so duplicates are removed here while keeping
        // first-seen order.
        return candidates.distinct()
    }
}
