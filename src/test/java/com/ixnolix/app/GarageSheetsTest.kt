/*
 * Exercises the garage sheets of MainActivity: adding, viewing, activating, deleting, importing,
 * exporting and reading a VIN by OCR. Each test seeds the garage JSON file, launches the activity
 * through ActivityScenario and opens "Mi Garaje". It acts through helpers that first expand and
 * scroll the topmost sheet, then checks the UI or reads the file back with VehicleRecordJsonCodec.
 * The app writes that file asynchronously, so checks on it poll until their condition holds.
 */
package com.ixnolix.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.mlkit.common.internal.MlKitInitProvider
import com.ixnolix.core.identity.DEMO_VEHICLE_RECORD
import com.ixnolix.core.identity.DuplicateStrategy
import com.ixnolix.core.identity.ResolutionStatus
import com.ixnolix.core.identity.VehicleRecord
import com.ixnolix.core.identity.VehicleRecordJsonCodec
import com.ixnolix.core.identity.VehicleSpecs
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The platform starts ML Kit's provider once per process; Robolectric keeps ML Kit's context for
 * the whole run, so the tests that reach the OCR tab start it once, before their activity.
 */
private val mlKitStarted by lazy {
    // Being lazy, the first read runs this setup and later reads return the stored result, so the
    // provider is set up once for the whole process.
    Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.ixnolix.app.mlkitinitprovider")
}

@RunWith(AndroidJUnit4::class)
class GarageSheetsTest {
    @get:Rule
    val compose = emptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val garageFile = File(app.filesDir, "ixnolix_garage.json")
    /**
     * Its 8 cylinders and "Flota norte" notes are the values later checks expect in the profile,
     * the actuator list, the round trip and the merge.
     */
    private val ford = VehicleRecord("ford-1", "Ford F-150", specs = VehicleSpecs(make = "Ford", model = "F-150", cylinderCount = 8), notes = "Flota norte")
    /**
     * Ten column names; a row with only two fields, as in the import test, is reported as short.
     */
    private val header = "ID,Nombre,Categoria,Marca,Modelo,Anio,Propulsion,VIN_Chasis,Cilindros,Notas"
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Starts the app on a garage file holding the demo and [stored], as a previous session left it. */
    private fun launch(vararg stored: VehicleRecord) {
        forgetEarlierApplication()
        // With no records given, the file is left as it is and only the demo is expected in the
        // list.
        if (stored.isNotEmpty()) garageFile.writeText(VehicleRecordJsonCodec.serializeList(listOf(DEMO_VEHICLE_RECORD) + stored))
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Every test starts on the garage sheet.
        compose.onNodeWithText("Mi Garaje").performClick()
    }

    @After
    fun close() {
        // Tests that failed before launching have no scenario to close.
        if (::scenario.isInitialized) scenario.close()
    }

    private fun stored() = VehicleRecordJsonCodec.deserializeList(garageFile.readText())

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    /**
     * Counts every node whose text matches, composed or not in view, without scrolling.
     */
    private fun waitFor(text: String) = waitFor { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for the garage file to meet [condition]; the app replaces the file while writing it. */
    private fun waitStored(condition: (List<VehicleRecord>) -> Boolean) = waitFor { runCatching { condition(stored()) }.getOrDefault(false) }

    /**
     * runCatching turns the scroll failure into false, so the wait retries until the text appears.
     */
    private fun waitInList(text: String) = waitFor { runCatching { scrollTo(hasText(text)) }.isSuccess }

    /** Expands the top sheet and scrolls its list (the screen's own when no sheet is open) to [matcher]. */
    private fun scrollTo(matcher: SemanticsMatcher) {
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.Expand)).run {
            // onLast picks the most recently composed sheet, the one on top, and expanding it
            // shows its full list.
            if (fetchSemanticsNodes().isNotEmpty()) onLast().performSemanticsAction(SemanticsActions.Expand)
        }
        // Requires a vertical scroll range so horizontal rows are skipped; the last such list
        // belongs to the top sheet, or to the screen when no sheet is open.
        compose.onAllNodes(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onLast().performScrollToNode(matcher)
    }

    private fun tap(matcher: SemanticsMatcher) {
        scrollTo(matcher)
        compose.onNode(matcher).performClick()
    }

    private fun tap(text: String) = tap(hasText(text))

    /**
     * Limits the match to the button whose parent also holds the vehicle name, so each card's
     * "Eliminar" is told apart.
     */
    private fun cardButton(button: String, vehicleName: String) = tap(hasText(button) and hasParent(hasText(vehicleName)))

    private fun type(label: String, text: String) {
        scrollTo(hasText(label, substring = true))
        // The label is matched as a substring, and the typed text is added to whatever the field
        // holds.
        compose.onNode(hasText(label, substring = true)).performTextInput(text)
    }

    @Test
    fun catalogVehicleAddedByHandIsStoredAndReadByNewViewModel() {
        launch()
        // With only the demo stored, its card shows as active.
        compose.onNodeWithText("Demo Motors · Sedán 1.6 · 2024").assertExists()
        compose.onNodeWithText("ACTIVO").assertExists()
        tap("+ Agregar vehículo al garaje")
        tap("Manual")
        tap("Ford")
        tap("F-150")
        tap("Guardar en mi garaje")
        // The catalog entry carries the cylinder count, which is only read after the file is
        // written.
        waitStored { list -> list.any { it.displayName == "Ford F-150" } }
        scrollTo(hasText("Ford · F-150 · 2026"))
        // A new view model reads the file on its own, so the 8 cylinders prove that the specs were
        // stored, not only held in memory.
        val reread = IxnolixViewModel(app).garageVehicles.value.single { it.displayName == "Ford F-150" }
        assertEquals(8, reread.specs.cylinderCount)
    }

    @Test
    fun selectingVehicleMakesItTheSessionProfileAndCylinderCount() {
        launch(ford)
        tap("Ford F-150")
        waitFor("Conectar ELM327")
        compose.onNodeWithText("Vehículo activo: Ford F-150.").assertExists()
        compose.onNodeWithContentDescription("Abrir perfil y configuración").performClick()
        // The cylinder count must appear beside the garage button of the profile panel.
        scrollTo(hasText("8 cilindros") and hasAnySibling(hasText("Abrir Mi Garaje y cambiar vehículo")))
        compose.onNodeWithContentDescription("Cerrar perfil y configuración").performClick()
        compose.onNodeWithText("Actuadores").performClick()
        // The injector cut list reaches cylinder 8, following the active vehicle's cylinder count.
        scrollTo(hasText("Corte Inyector · Cilindro 8"))
    }

    @Test
    fun detailSheetShowsSpecsAndActivatesTheVehicle() {
        launch(ford)
        cardButton("Ver ficha técnica", "Ford F-150")
        // The value 8 must sit beside its "Cilindros" label on the detail sheet.
        scrollTo(hasText("8") and hasAnySibling(hasText("Cilindros")))
        tap("Activar este vehículo para la sesión")
        waitFor("Conectar ELM327")
        // Activating closes both the detail sheet and the garage sheet.
        compose.onNodeWithText("FICHA TÉCNICA").assertDoesNotExist()
        compose.onNodeWithText("MI GARAJE").assertDoesNotExist()
    }

    @Test
    fun deleteRemovesTheVehicleButKeepsTheDemo() {
        launch(ford)
        // Pressing delete on the demo leaves it stored, as the final assertion confirms.
        cardButton("Eliminar", "Sedán · vehículo demo")
        cardButton("Eliminar", "Ford F-150")
        waitStored { list -> list.none { it.id == "ford-1" } }
        compose.onNodeWithText("Ford F-150").assertDoesNotExist()
        // Only the demo id is left in the file.
        assertEquals(listOf(DEMO_VEHICLE_RECORD.id), stored().map { it.id })
    }

    @Test
    fun csvImportReportsBadRowAndUndecodableJsonIsOneSkippedRow() {
        launch()
        tap("Importar flota")
        type("Contenido CSV", "$header\nv1,Camión 1,PICKUP_TRUCK,Ford,F-150,2020,,,8,\nroto,sin columnas\nv2,Auto 2,,Toyota,Corolla,2019,,,4,")
        tap("Importar vehículos")
        waitInList("Vehículos importados: 2")
        compose.onNodeWithText("Filas omitidas: 1").assertExists()
        compose.onNodeWithText("Línea 3: columnas insuficientes (2/8 requeridas)").assertExists()
        // The two good rows are added next to the demo.
        assertEquals(setOf(DEMO_VEHICLE_RECORD.id, "v1", "v2"), stored().map { it.id }.toSet())
        tap("JSON Ixnolix")
        // The JSON format takes the text as one document, so a text that cannot be decoded counts
        // as a single skipped row and adds nothing.
        type("Contenido JSON", "{roto")
        tap("Importar vehículos")
        waitInList("Vehículos importados: 0")
        compose.onNodeWithText("Filas omitidas: 1").assertExists()
        assertEquals(3, stored().size)
    }

    @Test
    fun exportedCsvAndJsonAreSharedAndReadBackByImport() {
        launch(ford)
        listOf("CSV (Excel / Flotas)" to "CSV (RFC 4180)", "JSON (Completo Ixnolix)" to "JSON Ixnolix").forEach { (exportFormat, importFormat) ->
            tap("Exportar garaje")
            tap(exportFormat)
            // The node showing the export is found by the id it contains, and its one text is the
            // whole export.
            val exported = compose.onNode(hasText("ford-1", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].single().text
            tap("Compartir")
            scenario.onActivity {
                // The share goes through a chooser started for a result, and the text is checked
                // on the wrapped intent.
                val chooser = shadowOf(it).nextStartedActivityForResult.intent
                assertEquals(exported, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
            }
            tap(hasContentDescription("Cerrar exportar garaje"))
            // The original is deleted so that the import must recreate it from the exported text
            // alone.
            cardButton("Eliminar", "Ford F-150")
            waitStored { list -> list.none { it.id == "ford-1" } }
            tap("Importar flota")
            tap(importFormat)
            type("Contenido", exported)
            tap("Importar vehículos")
            waitStored { list -> list.any { it.id == "ford-1" } }
            val restored = stored().single { it.id == "ford-1" }
            // Name, model and notes survive the round trip in both formats.
            assertEquals(listOf("Ford F-150", "F-150", "Flota norte"), listOf(restored.displayName, restored.specs.model, restored.notes))
            assertEquals(8, restored.specs.cylinderCount)
            tap(hasContentDescription("Cerrar importar flota"))
        }
    }

    @Test
    fun duplicateIsSkippedMergedOrKeptAsCopyByStrategy() {
        launch(ford)
        tap("Importar flota")
        // Same id as the stored Ford, but a different name and notes, so each strategy's effect
        // shows in what is stored.
        type("Contenido CSV", "$header\nford-1,Camioneta norte,,Ford,F-150,2021,,,8,Revisada")
        tap("Importar vehículos") // SKIP is the default
        waitInList("Vehículos importados: 1")
        // Under SKIP the stored Ford keeps its own name and notes.
        assertEquals(listOf(ford.displayName to ford.notes), stored().filter { it.specs.make == "Ford" }.map { it.displayName to it.notes })
        tap(DuplicateStrategy.MERGE_EVIDENCES.label)
        tap("Importar vehículos")
        waitStored { list -> list.single { it.id == "ford-1" }.evidences.isNotEmpty() }
        val merged = stored().single { it.specs.make == "Ford" }
        // The merge keeps the stored name and joins both notes with " · ".
        assertEquals("Ford F-150" to "Flota norte · Revisada", merged.displayName to merged.notes)
        // The merge records evidence for the make and the model.
        assertEquals(setOf("make", "model"), merged.evidences.map { it.fieldName }.toSet())
        tap(DuplicateStrategy.PRESERVE_BOTH.label)
        tap("Importar vehículos")
        // Three records: the demo, the original Ford and the copy, whose name gets the "
        // (Importado)" suffix.
        waitStored { it.size == 3 }
        assertEquals(setOf("Ford F-150", "Camioneta norte (Importado)"), stored().filter { it.specs.make == "Ford" }.map { it.displayName }.toSet())
    }

    @Test
    fun emptyFormIsSavedAsManualRecordNamedVehiculoInTheSession() {
        launch()
        tap("+ Agregar vehículo al garaje")
        tap("Manual")
        tap("Guardar en mi garaje")
        // A save with every field empty is still stored, next to the demo.
        waitStored { it.size == 2 }
        val saved = stored().single { !it.isDemo }
        assertEquals(ResolutionStatus.MANUAL_RECORD, saved.status)
        assertTrue(saved.displayName.isEmpty() && saved.specs.make == null && saved.specs.model == null)
        // The empty record is tapped by this card text; once active, the session names it
        // "Vehículo".
        tap("Registro manual")
        waitFor("Vehículo activo: Vehículo.")
        compose.onNodeWithText("Motor no especificado").assertExists()
    }

    private fun openOcrTab() {
        // Read before launch, so ML Kit's provider is set up before the activity starts.
        mlKitStarted
        launch()
        tap("+ Agregar vehículo al garaje")
        tap("OCR / Foto")
    }

    @Test
    fun typedOcrTextOffersAmbiguousCharacterFixAndChosenVinFillsTheField() {
        openOcrTab()
        // In the candidate the 'O' is the twelfth of 17 characters, which the sheet reports as
        // position 12.
        type("Texto OCR reconocido o manual", "VIN 1HGCM82633AO04352")
        scrollTo(hasText("Posición 12: 'O'"))
        // The VIN cannot be used while an ambiguous character is still unresolved.
        compose.onNodeWithText("Usar este VIN verificado").assertIsNotEnabled()
        tap("Usar '0'")
        tap("Usar este VIN verificado")
        // The form field gets the candidate with the '0' chosen for the 'O'.
        compose.onNode(hasSetTextAction() and hasText("1HGCM82633A004352")).assertExists()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun galleryAndCameraImagesGoToTheRecognizer() {
        openOcrTab()
        type("Texto OCR reconocido o manual", "escrito")
        val notAnImage = File(app.cacheDir, "vin.txt").apply { writeText("sin imagen") }
        val photo = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)
        val picture = File(app.cacheDir, "vin.png").apply { outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // Granted so the camera button launches its intent instead of asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        fun pick(button: String, result: Intent) {
            tap(button)
            // Answers the last intent the activity started for a result with RESULT_OK and the
            // given data.
            scenario.onActivity { shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, result) } }
        }
        pick("Galería / Archivo", Intent().setData(Uri.fromFile(notAnImage)))
        // The text file is not decoded as an image, so no analysis starts and the gallery button
        // stays enabled.
        compose.onNodeWithText("Analizando texto con ML Kit OCR…").assertDoesNotExist()
        compose.onNodeWithText("Galería / Archivo").assertIsEnabled()
        // ML Kit's OCR engine is native and cannot load on the JVM: its worker dies and the
        // recogniser never answers, so a decoded image or a photo leaves the sheet analysing.
        pick("Galería / Archivo", Intent().setData(Uri.fromFile(picture)))
        waitFor("Analizando texto con ML Kit OCR…")
        // The typed text is kept while the image is being analysed.
        compose.onNode(hasSetTextAction() and hasText("escrito")).assertExists()
        tap(hasContentDescription("Cerrar agregar vehículo"))
        tap("+ Agregar vehículo al garaje")
        tap("OCR / Foto")
        // The photo is passed as the "data" extra, the way a camera app returns its thumbnail.
        pick("Usar Cámara", Intent().putExtra("data", photo))
        waitFor("Analizando texto con ML Kit OCR…")
        // The camera button stays disabled while the analysis is pending.
        compose.onNodeWithText("Usar Cámara").assertIsNotEnabled()
    }
}
