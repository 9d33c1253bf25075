/*
 * Holds the fixed Spanish labels, icons and help texts of the garage screens as composable
 * lambdas, stored in an object so each lambda is built once and the same instance is reused on
 * every recomposition. The receiver type of each value decides where it fits: RowScope lambdas
 * have the shape of Material3 button content, LazyItemScope lambdas the shape of a lazy list item,
 * and plain no-argument lambdas the shape of text-field labels or icon-button content. No value
 * reads state or takes parameters, so callers can pass any of them directly as a slot argument.
 */
package com.ixnolix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsGarageScreens {
  /**
   * A no-argument slot that draws AppGlyph by the name "close"; several later close icons have the
   * same body but are separate vals.
   */
  val garageCloseIcon: @Composable (() -> Unit) = { AppGlyph(name = "close") }

  /**
   * Has no color argument, so the text takes its color from the enclosing content color rather
   * than the white used by the outlined-style labels below.
   */
  val addVehicleButtonText: @Composable (RowScope.() -> Unit) = { Text(text = "+ Agregar vehículo al garaje", fontWeight = FontWeight.Bold) }

  val importFleetText: @Composable (RowScope.() -> Unit) = { Text(text = "Importar flota", color = white, fontSize = 12.sp) }

  val exportGarageText: @Composable (RowScope.() -> Unit) = { Text(text = "Exportar garaje", color = white, fontSize = 12.sp) }

  val technicalSheetText: @Composable (RowScope.() -> Unit) = { Text(text = "Ver ficha técnica", color = white, fontSize = 12.sp) }

  /**
   * The only button label here colored amber; its siblings use white at the same 12 sp size.
   */
  val deleteText: @Composable (RowScope.() -> Unit) = { Text(text = "Eliminar", color = amber, fontSize = 12.sp) }

  /**
   * Same content as garageCloseIcon but a distinct instance, so changing one close icon leaves the
   * others as they are.
   */
  val vehicleDetailCloseIcon: @Composable (() -> Unit) = { AppGlyph(name = "close") }

  val activateVehicleText: @Composable (RowScope.() -> Unit) = { Text(text = "Activar este vehículo para la sesión", fontWeight = FontWeight.Bold) }

  val addVehicleCloseIcon: @Composable (() -> Unit) = { AppGlyph(name = "close") }

  /**
   * The four source tabs (VIN, OCR, ELM, Manual) share 11 sp bold white text, so changing one
   * style without the rest makes the tab row uneven.
   */
  val vinVpicText: @Composable (RowScope.() -> Unit) = { Text(text = "VIN / vPIC", color = white, fontSize = 11.sp, fontWeight = FontWeight.Bold) }

  val ocrPhotoText: @Composable (RowScope.() -> Unit) = { Text(text = "OCR / Foto", color = white, fontSize = 11.sp, fontWeight = FontWeight.Bold) }

  val elmAdapterText: @Composable (RowScope.() -> Unit) = { Text(text = "Adaptador ELM", color = white, fontSize = 11.sp, fontWeight = FontWeight.Bold) }

  val manualText: @Composable (RowScope.() -> Unit) = { Text(text = "Manual", color = white, fontSize = 11.sp, fontWeight = FontWeight.Bold) }

  /**
   * The label only states the accepted lengths; nothing in this object checks what the user types.
   */
  val vinNumberLabel: @Composable (() -> Unit) = { Text(text = "Número VIN (17 caracteres o WMI)") }

  /**
   * LazyItemScope as receiver lets this be passed straight to a lazy list item without wrapping.
   */
  val ocrHelpText: @Composable (LazyItemScope.() -> Unit) = { Text(text = "Captura la placa o etiqueta con la cámara o selecciona una imagen. Ixnolix extraerá el VIN con ML Kit y analizará caracteres dudosos (O/0, I/1, Q) para que tú decidas con seguridad.", color = muted, fontSize = 12.sp) }

  /**
   * Lays out three children in the button's row: an 18 dp glyph, a 6 dp spacer, then the text, so
   * the gap comes from the Spacer and not from row arrangement.
   */
  val useCameraButton: @Composable (RowScope.() -> Unit) = { AppGlyph(name = "camera", tint = white, modifier = Modifier.size(size = 18.dp)); Spacer(modifier = Modifier.width(width = 6.dp)); Text(text = "Usar Cámara", fontSize = 12.sp, fontWeight = FontWeight.Bold) }

  val galleryButtonText: @Composable (RowScope.() -> Unit) = { Text(text = "Galería / Archivo", color = white, fontSize = 12.sp) }

  /**
   * LazyItemScope gives no horizontal layout, so a Row is needed; spacedBy puts 8 dp only between
   * the 16 dp spinner and the text, and the spinner runs indeterminate because no progress value
   * is given.
   */
  val ocrAnalyzingRow: @Composable (LazyItemScope.() -> Unit) = { Row(horizontalArrangement = Arrangement.spacedBy(space = 8.dp), verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(modifier = Modifier.size(size = 16.dp), color = red, strokeWidth = 2.dp); Text(text = "Analizando texto con ML Kit OCR…", color = muted, fontSize = 12.sp) } }

  val ocrRecognizedLabel: @Composable (() -> Unit) = { Text(text = "Texto OCR reconocido o manual") }

  val useVerifiedVinButton: @Composable (RowScope.() -> Unit) = { Text(text = "Usar este VIN verificado", fontWeight = FontWeight.Bold) }

  val elmHelpText: @Composable (LazyItemScope.() -> Unit) = { Text(text = "Conecta un adaptador ELM327 emparejado para solicitar el VIN directamente a los módulos del vehículo vía OBD Mode 09 PID 02.", color = muted, fontSize = 12.sp) }

  /**
   * Delegates title, subtitle, amber accent and the "info" icon name to InfoBanner as one list
   * item.
   */
  val noPairedDevicesBanner: @Composable (LazyItemScope.() -> Unit) = { InfoBanner(title = "Sin dispositivos emparejados", subtitle = "No se detectaron adaptadores Bluetooth emparejados. Asegúrate de vincular tu ELM327 en los ajustes de Bluetooth de Android.", accent = amber, iconName = "info") }

  val manufacturerHelpText: @Composable (LazyItemScope.() -> Unit) = { Text(text = "Selecciona un fabricante del catálogo offline para autocompletar modelos y especificaciones sin conexión a internet.", color = muted, fontSize = 12.sp) }

  val vehicleNameLabel: @Composable (() -> Unit) = { Text(text = "Nombre o apodo del vehículo") }

  val brandLabel: @Composable (() -> Unit) = { Text(text = "Marca") }

  val modelLabel: @Composable (() -> Unit) = { Text(text = "Modelo") }

  val modelYearLabel: @Composable (() -> Unit) = { Text(text = "Año modelo") }

  /**
   * The hint lists 4, 6 and 8 only as examples; any parsing of the entered count happens outside
   * this object.
   */
  val cylindersLabel: @Composable (() -> Unit) = { Text(text = "Cilindros (4, 6 V6, 8 V8)") }

  val notesLabel: @Composable (() -> Unit) = { Text(text = "Notas adicionales (taller, cliente, etc.)") }

  /**
   * At 15 sp this is the largest label in the object, larger than the 12 sp used by the other
   * action buttons.
   */
  val saveToGarageText: @Composable (RowScope.() -> Unit) = { Text(text = "Guardar en mi garaje", fontSize = 15.sp, fontWeight = FontWeight.Bold) }

  val adapterPickerCloseIcon: @Composable (() -> Unit) = { AppGlyph(name = "close") }

  val bluetoothPermissionText: @Composable (RowScope.() -> Unit) = { Text(text = "Conceder permisos de Bluetooth", fontWeight = FontWeight.Bold) }

  val bluetoothSettingsText: @Composable (RowScope.() -> Unit) = { Text(text = "Ajustes Bluetooth", color = white, fontSize = 11.sp) }

  /**
   * Unlike the white 11 sp settings label, this one has no color and so follows the button's
   * content color.
   */
  val retryText: @Composable (RowScope.() -> Unit) = { Text(text = "Reintentar", fontSize = 11.sp, fontWeight = FontWeight.Bold) }

  val openBluetoothSettingsText: @Composable (RowScope.() -> Unit) = { Text(text = "Abrir Ajustes Bluetooth", fontSize = 12.sp) }

  val refreshListText: @Composable (RowScope.() -> Unit) = { Text(text = "Actualizar lista", color = white, fontSize = 12.sp) }

  /**
   * Smaller and muted compared with refreshListText, although both carry a refresh label.
   */
  val refreshText: @Composable (RowScope.() -> Unit) = { Text(text = "Actualizar", color = muted, fontSize = 11.sp) }

  val otherAdapterHelpText: @Composable (RowScope.() -> Unit) = { Text(text = "¿Vincular otro adaptador? Abrir Ajustes de Bluetooth", color = muted, fontSize = 12.sp) }

  val importFleetCloseIcon: @Composable (() -> Unit) = { AppGlyph(name = "close") }

  /**
   * The import labels name CSV per RFC 4180 and a Ixnolix JSON format. The parsers behind these
   * buttons are expected to accept those formats.
   */
  val csvRfcText: @Composable (RowScope.() -> Unit) = { Text(text = "CSV (RFC 4180)", fontSize = 12.sp, fontWeight = FontWeight.Bold) }

  /**
   * Paired with csvRfcText as a choice of format; both use 12 sp bold with no color set.
   */
  val jsonIxnolixText: @Composable (RowScope.() -> Unit) = { Text(text = "JSON Ixnolix", fontSize = 12.sp, fontWeight = FontWeight.Bold) }

  val loadFileText: @Composable (RowScope.() -> Unit) = { Text(text = "Cargar archivo", color = white, fontSize = 12.sp) }

  /**
   * Names two outcomes in one label, closing the import and showing the garage vehicles.
   */
  val doneText: @Composable (RowScope.() -> Unit) = { Text(text = "Listo / Ver vehículos en garaje", fontWeight = FontWeight.Bold) }

  val exportGarageCloseIcon: @Composable (() -> Unit) = { AppGlyph(name = "close") }

  /**
   * The export format labels mirror the import ones in size and weight but use different wording.
   */
  val csvExcelText: @Composable (RowScope.() -> Unit) = { Text(text = "CSV (Excel / Flotas)", fontSize = 12.sp, fontWeight = FontWeight.Bold) }

  val jsonFullText: @Composable (RowScope.() -> Unit) = { Text(text = "JSON (Completo Ixnolix)", fontSize = 12.sp, fontWeight = FontWeight.Bold) }

  /**
   * Bold 12 sp with the default content color, matching the export format labels above.
   */
  val shareText: @Composable (RowScope.() -> Unit) = { Text(text = "Compartir", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
}
