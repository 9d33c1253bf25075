package com.ixnolix.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.ixnolix.app.transport.BluetoothDeviceItem
import com.ixnolix.app.transport.BluetoothSppManager
import com.ixnolix.app.transport.BluetoothSppState
import com.ixnolix.app.transport.SppStatus
import com.ixnolix.app.util.CameraVinScanner
import com.ixnolix.core.TransportResult
import com.ixnolix.core.identity.CatalogModelEntry
import com.ixnolix.core.identity.CertaintyLevel
import com.ixnolix.core.identity.DuplicateStrategy
import com.ixnolix.core.identity.EvidenceOrigin
import com.ixnolix.core.identity.FleetImportResult
import com.ixnolix.core.identity.IdentifierValidationStatus
import com.ixnolix.core.identity.IdentityEvidence
import com.ixnolix.core.identity.LocalVehicleCatalog
import com.ixnolix.core.identity.PowertrainType
import com.ixnolix.core.identity.ProviderResolutionResult
import com.ixnolix.core.identity.ResolutionStatus
import com.ixnolix.core.identity.VehicleCategory
import com.ixnolix.core.identity.VehicleRecord
import com.ixnolix.core.identity.VehicleSpecs
import com.ixnolix.core.identity.VinOcrReviewer
import com.ixnolix.core.identity.VinValidator
import kotlinx.coroutines.launch

// ─── Shared sheet header ──────────────────────────────────────────────────────

/**
 * Kicker, title and close button shared by every garage sheet; each sheet passes its own close
 * icon from ComposableSingletonsGarageScreens.
 */
@Composable
private fun GarageSheetHeader(
    kicker: String,
    title: String,
    closeDescription: String,
    onClose: () -> Unit,
    closeIcon: @Composable () -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the kicker and title all the width the close button leaves, which keeps
        // the button at the row's end even for long titles.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Kicker(kicker, red)
            Text(title, color = white, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        }
        // The semantics modifier gives the icon-only button a spoken label, since the close glyph
        // carries no text.
        IconButton(
            onClick = onClose,
            modifier = Modifier.semantics { contentDescription = closeDescription },
            content = closeIcon,
        )
    }
}

/** Outlined toggle used for the method and format choices; the chosen one is tinted red. */
@Composable
private fun GarageToggleButton(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // The narrow 6 dp side padding lets four toggles share one row at equal weight. A 20% red fill
    // marks the selected toggle.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 8.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (selected) red.copy(alpha = 0.2f) else Color.Transparent,
            contentColor = if (selected) red else white,
        ),
        border = BorderStroke(1.dp, if (selected) red else line),
        content = content,
    )
}

// ─── Garage ───────────────────────────────────────────────────────────────────

@Composable
fun GarageSheet(
    vehicles: List<VehicleRecord>,
    activeVehicleId: String,
    onSelectVehicle: (String) -> Unit,
    onAddVehicle: () -> Unit,
    onImportFleet: () -> Unit,
    onExportGarage: () -> Unit,
    onOpenDetail: (VehicleRecord) -> Unit,
    onDeleteVehicle: (String) -> Unit,
    onClose: () -> Unit,
) {
    // There is no top padding, so the header item starts at the list's top edge.
    LazyColumn(
        contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            GarageSheetHeader("MI GARAJE", "Tus vehículos", "Cerrar garaje", onClose, ComposableSingletonsGarageScreens.garageCloseIcon)
        }
        item {
            Button(
                onClick = onAddVehicle,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = red),
                content = ComposableSingletonsGarageScreens.addVehicleButtonText,
            )
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(
                    onClick = onImportFleet,
                    modifier = Modifier.weight(1f),
                    border = BorderStroke(1.dp, line),
                    content = ComposableSingletonsGarageScreens.importFleetText,
                )
                OutlinedButton(
                    onClick = onExportGarage,
                    modifier = Modifier.weight(1f),
                    border = BorderStroke(1.dp, line),
                    content = ComposableSingletonsGarageScreens.exportGarageText,
                )
            }
        }
        // The vehicle rows are keyed by record id, so a deleted vehicle takes its row with it.
        items(
            count = vehicles.size,
            key = GarageSheetKeyAt({ veh -> (veh as VehicleRecord).id }, vehicles),
            contentType = GarageSheetContentTypeAt(GarageSheetNullContentType, vehicles),
            itemContent = GarageSheetVehicleItem(vehicles, activeVehicleId, onSelectVehicle, onOpenDetail, onDeleteVehicle),
        )
    }
}

/**
 * One garage vehicle: tapping the card selects it; the buttons open its technical sheet or delete
 * it. The active vehicle gets a red border and an "ACTIVO" pill.
 */
@Composable
fun VehicleGarageCard(
    vehicle: VehicleRecord,
    isActive: Boolean,
    onSelect: () -> Unit,
    onOpenDetail: () -> Unit,
    onDelete: () -> Unit,
) {
    // clickable sits before padding, so the whole card, padding included, is the tap target.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(surfaceRaised, RoundedCornerShape(16.dp))
            .border(1.dp, if (isActive) red else line, RoundedCornerShape(16.dp))
            .clickable(onClick = onSelect)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(vehicle.displayName, color = white, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Only non-null parts are joined: make "A", no model and year 2019 give "A ·
                // 2019". With all three null the line is empty and hidden.
                val summary = listOfNotNull(vehicle.specs.make, vehicle.specs.model, vehicle.specs.modelYear?.toString()).joinToString(" · ")
                if (summary.isNotBlank()) Text(summary, color = muted, fontSize = 12.sp)
                // Identifiers are only ever shown masked.
                vehicle.primaryIdentifier?.let { Text(it.masked(), color = muted, fontSize = 11.sp, fontFamily = FontFamily.Monospace) }
            }
            // The active vehicle gets a highlighted green pill; any other vehicle shows its
            // resolution status in muted.
            if (isActive) StatusPill("ACTIVO", green, true) else StatusPill(vehicle.status.label, muted)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = onOpenDetail, border = BorderStroke(1.dp, line), content = ComposableSingletonsGarageScreens.technicalSheetText)
            // This calls onDelete directly; no confirmation is asked here.
            TextButton(onClick = onDelete, content = ComposableSingletonsGarageScreens.deleteText)
        }
    }
}

// ─── Vehicle detail ───────────────────────────────────────────────────────────

/** The sheet's full-width action button; while [busy] it shows a spinner and [busyText]. */
@Composable
private fun BusyButton(busy: Boolean, idleText: String, busyText: String, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = red),
    ) {
        // While busy, the spinner and busyText replace the idle label. Callers also fold busy into
        // enabled.
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = white, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text(busyText, fontWeight = FontWeight.Bold)
        } else {
            Text(idleText, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun DetailRow(label: String, value: String?) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = muted, fontSize = 12.sp)
        // A null value shows as "—", so absent specs still get a row.
        Text(value ?: "—", color = white, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * This is an exhaustive when over the enum with no else branch, so adding a PowertrainType
 * constant fails to compile until it gets a label here.
 */
private fun powertrainLabel(powertrain: PowertrainType): String = when (powertrain) {
    PowertrainType.COMBUSTION -> "Combustión"
    PowertrainType.HYBRID -> "Híbrido"
    PowertrainType.PLUG_IN_HYBRID -> "Híbrido enchufable"
    PowertrainType.BATTERY_ELECTRIC -> "Eléctrico (BEV)"
    PowertrainType.FUEL_CELL -> "Pila de combustible"
    PowertrainType.UNKNOWN -> "Desconocida"
}

@Composable
fun VehicleDetailSheet(
    vehicle: VehicleRecord,
    isActive: Boolean,
    onActivate: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Statuses other than these three are shown amber.
    val statusColor = when (vehicle.status) {
        ResolutionStatus.CONFIRMED -> green
        ResolutionStatus.IN_CONFLICT -> red
        ResolutionStatus.MANUAL_RECORD -> muted
        else -> amber
    }
    LazyColumn(
        contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            GarageSheetHeader("FICHA TÉCNICA", vehicle.displayName, "Cerrar ficha técnica", onDismiss, ComposableSingletonsGarageScreens.vehicleDetailCloseIcon)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                StatusPill(vehicle.status.label, statusColor, true)
                if (isActive) StatusPill("ACTIVO EN LA SESIÓN", green)
            }
        }
        item {
            PanelCard(Modifier.fillMaxWidth()) {
                Kicker("ESPECIFICACIONES")
                val specs = vehicle.specs
                DetailRow("Marca", specs.make)
                DetailRow("Modelo", specs.model)
                DetailRow("Versión", specs.variant)
                DetailRow("Año modelo", specs.modelYear?.toString())
                DetailRow("Categoría", vehicle.category.label)
                DetailRow("Propulsión", powertrainLabel(specs.powertrain))
                DetailRow("Cilindros", specs.cylinderCount?.toString())
                // The unit is appended only when a displacement exists; a null value shows "—".
                DetailRow("Cilindrada", specs.engineDisplacementLiters?.let { "$it L" })
                DetailRow("Combustible", specs.fuelType)
                DetailRow("Transmisión", specs.transmission)
            }
        }
        item {
            PanelCard(Modifier.fillMaxWidth()) {
                Kicker("IDENTIFICADORES")
                if (vehicle.identifiers.isEmpty()) Text("Sin identificadores registrados.", color = muted, fontSize = 12.sp)
                vehicle.identifiers.forEach { identifier ->
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(identifier.type.label, color = muted, fontSize = 11.sp)
                        Text(identifier.masked(), color = white, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
                        // An identifier is green only when complete; partial and other statuses
                        // are amber.
                        Text(identifier.validationStatus.label, color = if (identifier.isComplete) green else amber, fontSize = 11.sp)
                    }
                }
            }
        }
        item {
            PanelCard(Modifier.fillMaxWidth()) {
                Kicker("EVIDENCIAS")
                if (vehicle.evidences.isEmpty()) Text("Sin evidencias: registro manual.", color = muted, fontSize = 12.sp)
                // An evidence value that matches no identifier is shown in full.
                vehicle.evidences.forEach { evidence ->
                    // A value that is one of the identifiers is shown masked like the identifier.
                    val shown = vehicle.identifiers.firstOrNull { it.normalizedValue.equals(VinValidator.normalize(evidence.observedValue), ignoreCase = true) }?.masked() ?: evidence.observedValue
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text("${evidence.fieldName}: $shown", color = white, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Text("${evidence.method} · ${evidence.certainty.label}", color = muted, fontSize = 11.sp)
                    }
                }
            }
        }
        item {
            // The button is disabled for the vehicle already active in the session.
            Button(
                onClick = onActivate,
                enabled = !isActive,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = red),
                content = ComposableSingletonsGarageScreens.activateVehicleText,
            )
        }
    }
}

// ─── Add vehicle: form state accessors ────────────────────────────────────────

// AddVehicleSheet keeps its form in MutableState holders; the row, click and lookup classes read
// and write them through these accessors.

internal fun getVinInput(vinInput: MutableState<String>): String = vinInput.value

/**
 * The value is stored as given; callers decide case and trimming.
 */
internal fun setVinInput(vinInput: MutableState<String>, value: String) { vinInput.value = value }

internal fun getMakeInput(makeInput: MutableState<String>): String = makeInput.value

/**
 * This reads the same holder as getMakeInput.
 */
internal fun readMakeInput(makeInput: MutableState<String>): String = makeInput.value

internal fun setMakeInput(makeInput: MutableState<String>, value: String) { makeInput.value = value }

internal fun setModelInput(modelInput: MutableState<String>, value: String) { modelInput.value = value }

internal fun setYearInput(yearInput: MutableState<String>, value: String) { yearInput.value = value }

internal fun getCylindersInput(cylindersInput: MutableState<String>): String = cylindersInput.value

internal fun setCylindersInput(cylindersInput: MutableState<String>, value: String) { cylindersInput.value = value }

internal fun getDisplayName(displayName: MutableState<String>): String = displayName.value

internal fun setDisplayName(displayName: MutableState<String>, value: String) { displayName.value = value }

internal fun setPowertrain(powertrain: MutableState<PowertrainType>, value: PowertrainType) { powertrain.value = value }

internal fun setCategory(category: MutableState<VehicleCategory>, value: VehicleCategory) { category.value = value }

internal fun setEvidencesList(evidencesList: MutableState<List<IdentityEvidence>>, value: List<IdentityEvidence>) { evidencesList.value = value }

internal fun setVpicMessage(vpicMessage: MutableState<String>, value: String) { vpicMessage.value = value }

internal fun setIsQueryingVpic(isQueryingVpic: MutableState<Boolean>, value: Boolean) { isQueryingVpic.value = value }

internal fun getSelectedBtDeviceAddress(selectedBtDeviceAddress: MutableState<String>): String = selectedBtDeviceAddress.value

internal fun setIsReadingBt(isReadingBt: MutableState<Boolean>, value: Boolean) { isReadingBt.value = value }

internal fun setBtMessage(btMessage: MutableState<String>, value: String) { btMessage.value = value }

/**
 * This writes the index read by AddVehicleSheet's when: 0 to 2 pick a method, and any other value
 * picks the manual form.
 */
internal fun setSelectedMethod(selectedMethod: MutableIntState, value: Int) { selectedMethod.intValue = value }

/** Picks a catalog make: the make suggestion's click. */
internal fun addVehicleSheetMakeClick(make: String, makeInput: MutableState<String>, modelInput: MutableState<String>) {
    // This runs the click at once, whereas AddVehicleSheetModelClick returns its handler without
    // running it.
    MakeSuggestionClick(make, makeInput, modelInput).invoke()
}

@Composable
internal fun RowScope.addVehicleSheetMakeLabel(make: String, selected: Boolean) {
    // This RowScope is passed as the receiver, so the label can only be called from inside a
    // Row-based slot.
    MakeSuggestionLabel(make, selected).invoke(this)
}

/**
 * The handler is returned unrun, and the caller invokes it on tap.
 */
internal fun AddVehicleSheetModelClick(
    entry: CatalogModelEntry,
    modelInput: MutableState<String>,
    yearInput: MutableState<String>,
    powertrain: MutableState<PowertrainType>,
    category: MutableState<VehicleCategory>,
    cylindersInput: MutableState<String>,
    displayName: MutableState<String>,
    makeInput: MutableState<String>,
): () -> Unit = ModelSuggestionClick(entry, modelInput, yearInput, powertrain, category, cylindersInput, displayName, makeInput)

@Composable
internal fun RowScope.AddVehicleSheetModelLabel(entry: CatalogModelEntry, selected: Boolean) {
    ModelSuggestionLabel(entry, selected).invoke(this)
}

// ─── Add vehicle ──────────────────────────────────────────────────────────────

/**
 * Four ways to fill one form, picked by selectedMethod: 0 VIN / vPIC, 1 OCR / Foto, 2 Adaptador
 * ELM, 3 Manual. The save button under them builds the record from whatever the form holds.
 */
@Composable
fun AddVehicleSheet(
    onSave: (VehicleRecord) -> Unit,
    onResolveVpic: suspend (String) -> ProviderResolutionResult,
    pairedDevices: List<BluetoothDeviceItem>,
    onReadBluetoothVin: suspend (String) -> TransportResult<String>,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Plain remember keeps every field only while the sheet stays in composition; leaving it
    // discards the form. All four methods write into these same holders, so switching method
    // clears nothing, and the save builds from all of them at once.
    val selectedMethod = remember { mutableIntStateOf(0) }
    val vinInput = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    val makeInput = remember { mutableStateOf("") }
    val modelInput = remember { mutableStateOf("") }
    val yearInput = remember { mutableStateOf("") }
    val cylindersInput = remember { mutableStateOf("") }
    val notesInput = remember { mutableStateOf("") }
    val powertrain = remember { mutableStateOf(PowertrainType.UNKNOWN) }
    val category = remember { mutableStateOf(VehicleCategory.UNKNOWN) }
    val evidencesList = remember { mutableStateOf<List<IdentityEvidence>>(emptyList()) }
    val isQueryingVpic = remember { mutableStateOf(false) }
    val vpicMessage = remember { mutableStateOf("") }
    val isProcessingImage = remember { mutableStateOf(false) }
    val ocrRawInput = remember { mutableStateOf("") }
    val selectedBtDeviceAddress = remember { mutableStateOf("") }
    val isReadingBt = remember { mutableStateOf(false) }
    val btMessage = remember { mutableStateOf("") }

    // Camera and gallery both end in the OCR text field; the scan functions clear the busy flag.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap: Bitmap? ->
        if (bitmap != null) {
            isProcessingImage.value = true
            scope.launch { addVehicleSheetCameraScan(bitmap, isProcessingImage, ocrRawInput) }
        }
    }
    // The camera permission is declared in the manifest, so the capture intent needs it granted.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) cameraLauncher.launch(null)
    }
    // Unlike the camera callback, this runs even when the picker is cancelled and uri is null. The
    // busy flag is still raised, and addVehicleSheetGalleryScan receives the null.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        isProcessingImage.value = true
        scope.launch { addVehicleSheetGalleryScan(context, uri, ocrRawInput, isProcessingImage) }
    }

    // A label's list position is its method number, so this order must match the 0, 1, 2 and else
    // branches of the when below.
    val methodLabels = listOf(
        ComposableSingletonsGarageScreens.vinVpicText,
        ComposableSingletonsGarageScreens.ocrPhotoText,
        ComposableSingletonsGarageScreens.elmAdapterText,
        ComposableSingletonsGarageScreens.manualText,
    )

    LazyColumn(
        contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            GarageSheetHeader("NUEVO VEHÍCULO", "Agregar al garaje", "Cerrar agregar vehículo", onDismiss, ComposableSingletonsGarageScreens.addVehicleCloseIcon)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                methodLabels.forEachIndexed { index, label ->
                    GarageToggleButton(
                        selected = selectedMethod.intValue == index,
                        onClick = { setSelectedMethod(selectedMethod, index) },
                        modifier = Modifier.weight(1f),
                        content = label,
                    )
                }
            }
        }

        // Any value other than 0, 1 or 2 falls through to the manual form.
        when (selectedMethod.intValue) {
            // ── VIN / vPIC ──
            0 -> {
                // An empty field is not validated, so it shows no error.
                val vinCheck = getVinInput(vinInput).takeIf { it.isNotBlank() }?.let { VinValidator.validate(it) }
                item {
                    OutlinedTextField(
                        value = getVinInput(vinInput),
                        onValueChange = { setVinInput(vinInput, it.uppercase()) },
                        modifier = Modifier.fillMaxWidth(),
                        label = ComposableSingletonsGarageScreens.vinNumberLabel,
                        singleLine = true,
                    )
                }
                if (vinCheck != null) {
                    item {
                        Text(
                            vinCheck.validationStatus.label,
                            color = if (vinCheck.isComplete) green else if (vinCheck.validationStatus == IdentifierValidationStatus.VALID_PARTIAL) amber else red,
                            fontSize = 12.sp,
                        )
                    }
                }
                item {
                    // A full VIN and a WMI prefix (a partial VIN) can both be looked up.
                    val canLookup = vinCheck != null && (vinCheck.isComplete || vinCheck.validationStatus == IdentifierValidationStatus.VALID_PARTIAL)
                    // The button is disabled while a lookup runs. The flag is set before the
                    // coroutine starts, so a second tap cannot queue another lookup.
                    BusyButton(isQueryingVpic.value, "Consultar NHTSA vPIC", "Consultando NHTSA vPIC…", enabled = canLookup && !isQueryingVpic.value) {
                        setIsQueryingVpic(isQueryingVpic, true)
                        scope.launch {
                            VpicLookup(onResolveVpic, vinInput, isQueryingVpic, makeInput, modelInput, yearInput, powertrain, evidencesList, cylindersInput, vpicMessage, displayName).resolve()
                        }
                    }
                }
                if (vpicMessage.value.isNotBlank()) {
                    item { InfoBanner(title = "Resultado vPIC", subtitle = vpicMessage.value, accent = muted, iconName = "info") }
                }
                // A successful adapter read switches to this method, so its message shows here too.
                if (btMessage.value.isNotBlank()) {
                    item { InfoBanner(title = "Adaptador ELM", subtitle = btMessage.value, accent = muted, iconName = "bluetooth") }
                }
            }

            // ── OCR / Foto ──
            1 -> {
                item(content = ComposableSingletonsGarageScreens.ocrHelpText)
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Button(
                            onClick = {
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                    cameraLauncher.launch(null)
                                } else {
                                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                                }
                            },
                            enabled = !isProcessingImage.value,
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = red),
                            content = ComposableSingletonsGarageScreens.useCameraButton,
                        )
                        OutlinedButton(
                            onClick = { galleryLauncher.launch("image/*") },
                            enabled = !isProcessingImage.value,
                            modifier = Modifier.weight(1f),
                            border = BorderStroke(1.dp, line),
                            content = ComposableSingletonsGarageScreens.galleryButtonText,
                        )
                    }
                }
                if (isProcessingImage.value) item(content = ComposableSingletonsGarageScreens.ocrAnalyzingRow)
                item {
                    OutlinedTextField(
                        value = ocrRawInput.value,
                        onValueChange = { ocrRawInput.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = ComposableSingletonsGarageScreens.ocrRecognizedLabel,
                        minLines = 2,
                    )
                }
                // Candidates are recomputed from the OCR text on every recomposition, so hand
                // edits to the field update them too.
                val ocrText = ocrRawInput.value
                val candidates = CameraVinScanner.extractCandidates(ocrText)
                // A blank field shows no warning. The warning appears only for non-blank text that
                // yields no candidate.
                if (ocrText.isNotBlank() && candidates.isEmpty()) {
                    item { Text("No se encontró ningún VIN o número de chasis en el texto.", color = amber, fontSize = 12.sp) }
                }
                if (candidates.isNotEmpty()) {
                    item {
                        // This is only reached with a non-empty list, which OcrCandidateReview
                        // needs because it starts from candidates.first().
                        OcrCandidateReview(candidates) { verifiedVin ->
                            setVinInput(vinInput, verifiedVin)
                            // Like the adapter read, the verified VIN replaces earlier evidences.
                            setEvidencesList(evidencesList, listOf(
                                IdentityEvidence(
                                    fieldName = "vin",
                                    observedValue = verifiedVin,
                                    origin = EvidenceOrigin.CAMERA_OCR,
                                    method = "OCR revisado por el usuario",
                                    timestampMillis = System.currentTimeMillis(),
                                    certainty = CertaintyLevel.CONFIRMED_BY_USER
                                )
                            ))
                            // The sheet goes back to method 0, where the verified VIN already sits
                            // in the field, ready for a vPIC lookup.
                            setSelectedMethod(selectedMethod, 0)
                        }
                    }
                }
            }

            // ── Adaptador ELM ──
            2 -> {
                item(content = ComposableSingletonsGarageScreens.elmHelpText)
                if (pairedDevices.isEmpty()) {
                    item(content = ComposableSingletonsGarageScreens.noPairedDevicesBanner)
                } else {
                    // Rows are keyed by address, and the selection is stored as that address, so
                    // it survives list changes. An empty address means nothing is chosen, which
                    // keeps the read button disabled.
                    items(pairedDevices, key = { it.address }) { device ->
                        val selected = getSelectedBtDeviceAddress(selectedBtDeviceAddress) == device.address
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(surfaceRaised, RoundedCornerShape(14.dp))
                                .border(1.dp, if (selected) red else line, RoundedCornerShape(14.dp))
                                .clickable { selectedBtDeviceAddress.value = device.address }
                                .padding(14.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The radio button and the row click set the same address, so either
                            // one selects the device.
                            RadioButton(selected = selected, onClick = { selectedBtDeviceAddress.value = device.address })
                            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(device.name, color = white, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                Text(device.address, color = muted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                            }
                        }
                    }
                    item {
                        BusyButton(
                            isReadingBt.value, "Leer VIN del vehículo", "Leyendo VIN (Mode 09)…",
                            enabled = getSelectedBtDeviceAddress(selectedBtDeviceAddress).isNotBlank() && !isReadingBt.value,
                        ) {
                            // As with the lookup, the flag is set before the coroutine starts, so
                            // the button disables on the next recomposition.
                            setIsReadingBt(isReadingBt, true)
                            scope.launch {
                                BluetoothVinRead(onReadBluetoothVin, selectedBtDeviceAddress, isReadingBt, vinInput, evidencesList, btMessage, selectedMethod).resolve()
                            }
                        }
                    }
                }
                if (btMessage.value.isNotBlank()) {
                    item { InfoBanner(title = "Adaptador ELM", subtitle = btMessage.value, accent = muted, iconName = "bluetooth") }
                }
            }

            // ── Manual ──
            else -> {
                item(content = ComposableSingletonsGarageScreens.manufacturerHelpText)
                item {
                    OutlinedTextField(
                        value = getDisplayName(displayName),
                        onValueChange = { setDisplayName(displayName, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = ComposableSingletonsGarageScreens.vehicleNameLabel,
                        singleLine = true,
                    )
                }
                item {
                    OutlinedTextField(
                        value = getMakeInput(makeInput),
                        onValueChange = { setMakeInput(makeInput, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = ComposableSingletonsGarageScreens.brandLabel,
                        singleLine = true,
                    )
                }
                // Suggestions are recomputed from the make text on every recomposition; an empty
                // result drops the whole row.
                val makeSuggestions = LocalVehicleCatalog.searchMakes(getMakeInput(makeInput))
                if (makeSuggestions.isNotEmpty()) {
                    item {
                        // This is built each time the item composes and is invoked directly for
                        // each index below.
                        val makeItem = VehicleMakeSuggestionItem(makeSuggestions, makeInput, modelInput)
                        // Item keys must be unique in a lazy list. The make string itself is the
                        // key, so searchMakes must not return the same make twice.
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The row class is invoked directly: the Compose compiler gives classes
                            // that implement a composable function type a bridge the lazy list's
                            // interface call cannot reach (AbstractMethodError).
                            items(
                                count = makeSuggestions.size,
                                key = VehicleMakeSuggestionsKey({ it }, makeSuggestions),
                                contentType = VehicleMakeSuggestionsContentType(VehicleMakeSuggestionsNullContentType, makeSuggestions),
                            ) { index -> makeItem.invoke(this, index) }
                        }
                    }
                }
                item {
                    OutlinedTextField(
                        value = modelInput.value,
                        onValueChange = { setModelInput(modelInput, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = ComposableSingletonsGarageScreens.modelLabel,
                        singleLine = true,
                    )
                }
                // Models are looked up by the current make text. Text that yields no entries
                // produces no row.
                val modelSuggestions = LocalVehicleCatalog.getModels(getMakeInput(makeInput))
                if (modelSuggestions.isNotEmpty()) {
                    item {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Items are keyed by model name, so one make's catalog entries must
                            // not repeat a name. Duplicate keys make the lazy list throw.
                            items(
                                count = modelSuggestions.size,
                                key = VehicleModelSuggestionsKey({ (it as CatalogModelEntry).model }, modelSuggestions),
                                contentType = VehicleModelSuggestionsContentType(VehicleModelSuggestionsNullContentType, modelSuggestions),
                                itemContent = AddVehicleSheetModelItem(modelSuggestions, modelInput, yearInput, powertrain, category, cylindersInput, displayName, makeInput),
                            )
                        }
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The number keyboard is only a hint. On save, toIntOrNull turns text such
                        // as "2019a" into no year.
                        OutlinedTextField(
                            value = yearInput.value,
                            onValueChange = { setYearInput(yearInput, it) },
                            modifier = Modifier.weight(1f),
                            label = ComposableSingletonsGarageScreens.modelYearLabel,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        )
                        // Likewise, "V6" saves no cylinder count; only plain digits such as "6"
                        // become a value.
                        OutlinedTextField(
                            value = getCylindersInput(cylindersInput),
                            onValueChange = { setCylindersInput(cylindersInput, it) },
                            modifier = Modifier.weight(1f),
                            label = ComposableSingletonsGarageScreens.cylindersLabel,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        )
                    }
                }
                item {
                    OutlinedTextField(
                        value = notesInput.value,
                        onValueChange = { notesInput.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = ComposableSingletonsGarageScreens.notesLabel,
                        minLines = 2,
                    )
                }
            }
        }

        // Nothing here checks the form, so a blank form still saves a record with no identifiers
        // and null specs. The id is "veh_" followed by the current time in milliseconds.
        item {
            // The VIN is trimmed and validated again at save, whether or not a lookup ran; a blank
            // VIN adds no identifier. displayName stays a trimmed string even when empty, while
            // make, model and notes become null when blank.
            Button(
                onClick = {
                    val vin = getVinInput(vinInput).trim()
                    onSave(
                        VehicleRecord(
                            id = "veh_${System.currentTimeMillis()}",
                            displayName = getDisplayName(displayName).trim(),
                            category = category.value,
                            specs = VehicleSpecs(
                                make = getMakeInput(makeInput).trim().ifBlank { null },
                                model = modelInput.value.trim().ifBlank { null },
                                modelYear = yearInput.value.trim().toIntOrNull(),
                                powertrain = powertrain.value,
                                cylinderCount = getCylindersInput(cylindersInput).trim().toIntOrNull(),
                            ),
                            identifiers = if (vin.isBlank()) emptyList() else listOf(VinValidator.validate(vin)),
                            evidences = evidencesList.value,
                            notes = notesInput.value.trim().ifBlank { null },
                        )
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = red),
                content = ComposableSingletonsGarageScreens.saveToGarageText,
            )
        }
    }
}

/**
 * Reviews the VIN candidates found in the OCR text: the chosen candidate is analysed by
 * VinOcrReviewer, each ambiguous character offers its alternatives, and only a VIN that validates
 * as complete can be used.
 */
@Composable
private fun OcrCandidateReview(candidates: List<String>, onUseVin: (String) -> Unit) {
    // Restarts at the first candidate whenever the OCR text yields a different candidate list; a
    // correction only changes the reviewed string.
    var reviewed by remember(candidates) { mutableStateOf(candidates.first()) }
    // The VIN is re-analysed on every recomposition, so each correction is checked again
    // immediately.
    val analysis = VinOcrReviewer.analyze(reviewed)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(surfaceRaised, RoundedCornerShape(14.dp))
            .border(1.dp, line, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Kicker("CANDIDATOS DETECTADOS")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            candidates.forEach { candidate ->
                GarageToggleButton(selected = candidate == reviewed, onClick = { reviewed = candidate }) {
                    Text(candidate, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                }
            }
        }
        // The normalised form is shown, not the raw candidate. Corrections and the final VIN are
        // both built from it.
        Text(analysis.normalizedCandidate, color = white, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        StatusPill(analysis.validationStatus.label, if (analysis.isCompleteAfterCorrection) green else amber)
        analysis.ambiguousCharacters.forEach { ambiguous ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The index is zero-based and 1 is added for display, so index 0 reads "Posición
                // 1".
                Text("Posición ${ambiguous.index + 1}: '${ambiguous.character}'", color = amber, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(ambiguous.reason, color = muted, fontSize = 11.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    ambiguous.alternativeCandidates.forEach { alternative ->
                        OutlinedButton(
                            onClick = { reviewed = VinOcrReviewer.applyUserCorrection(analysis.normalizedCandidate, ambiguous.index, alternative) },
                            border = BorderStroke(1.dp, line),
                        ) {
                            Text("Usar '$alternative'", color = white, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
        // The normalised string is handed over, not the candidate as first detected.
        Button(
            onClick = { onUseVin(analysis.normalizedCandidate) },
            enabled = analysis.isCompleteAfterCorrection,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = green.copy(alpha = 0.85f)),
            content = ComposableSingletonsGarageScreens.useVerifiedVinButton,
        )
    }
}

// ─── Adapter picker ───────────────────────────────────────────────────────────

@Composable
fun AdapterPickerSheet(
    bluetoothState: BluetoothSppState,
    pairedDevices: List<BluetoothDeviceItem>,
    onConnect: (String) -> Unit,
    onRefresh: () -> List<BluetoothDeviceItem>,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // This is keyed on pairedDevices, so a new list from the caller replaces any locally refreshed
    // list.
    var devices by remember(pairedDevices) { mutableStateOf(pairedDevices) }
    // This is read once, when the sheet first composes. Afterwards it changes only in the
    // permission result callback below.
    var hasPermission by remember { mutableStateOf(BluetoothSppManager.hasPermissions(context)) }
    // The callback rechecks with hasPermissions instead of reading the per-permission result map.
    // It then reloads the list whatever the user answered.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        hasPermission = BluetoothSppManager.hasPermissions(context)
        devices = onRefresh()
    }
    // Back from the system Bluetooth settings, a newly paired adapter appears in the list.
    val settingsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        devices = onRefresh()
    }
    // One launcher serves every settings button, so each return from settings refreshes the list.
    val openSettings = { settingsLauncher.launch(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) }
    // Only these three statuses count as busy. The flag drives the spinner row and is handed to
    // each adapter item.
    val isBusy = bluetoothState.status in setOf(SppStatus.CONNECTING, SppStatus.INITIALIZING_ADAPTER, SppStatus.SEARCHING_PROTOCOL)
    // Every status not named here, including the three busy ones, shows amber.
    val statusColor = when (bluetoothState.status) {
        SppStatus.CONNECTED -> green
        SppStatus.ERROR -> red
        SppStatus.DISCONNECTED -> muted
        else -> amber
    }

    LazyColumn(
        contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            GarageSheetHeader("ADAPTADOR OBD-II", "Conecta tu ELM327", "Cerrar selector de adaptador", onDismiss, ComposableSingletonsGarageScreens.adapterPickerCloseIcon)
        }
        item {
            PanelCard(Modifier.fillMaxWidth()) {
                FlexibleHeading {
                    Kicker("ESTADO DE CONEXIÓN")
                    StatusPill(bluetoothState.status.label, statusColor, true)
                }
                bluetoothState.connectedDevice?.let {
                    Text("${it.name} · ${it.address}", color = white, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                }
                if (isBusy) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = red, strokeWidth = 2.dp)
                        // This shows the current connection step when there is one, and the status
                        // label otherwise.
                        Text(bluetoothState.connectionStep ?: bluetoothState.status.label, color = muted, fontSize = 12.sp)
                    }
                }
                // Firmware, protocol and voltage rows appear only while connected.
                if (bluetoothState.status == SppStatus.CONNECTED) {
                    DetailRow("Firmware ELM", bluetoothState.elmVersion)
                    DetailRow("Protocolo", bluetoothState.detectedProtocol)
                    // format uses the default locale, so 12.64 reads "12.6 V", or "12,6 V" where
                    // the comma is the decimal mark. A null voltage shows "—".
                    DetailRow("Batería", bluetoothState.batteryVoltage?.let { "%.1f V".format(it) })
                }
                if (bluetoothState.status == SppStatus.ERROR) {
                    // A null lastError falls back to the status label.
                    Text(bluetoothState.lastError ?: bluetoothState.status.label, color = red, fontSize = 12.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The failed device stays in the state, so the retry reconnects to it.
                        bluetoothState.connectedDevice?.let { failed ->
                            Button(
                                onClick = { onConnect(failed.address) },
                                colors = ButtonDefaults.buttonColors(containerColor = red),
                                content = ComposableSingletonsGarageScreens.retryText,
                            )
                        }
                        OutlinedButton(onClick = openSettings, border = BorderStroke(1.dp, line), content = ComposableSingletonsGarageScreens.bluetoothSettingsText)
                    }
                }
            }
        }
        // Permission is checked first, so a missing grant shows the permission prompt rather than
        // the no-devices banner, even when the device list is empty.
        if (!hasPermission) {
            item {
                InfoBanner(
                    title = "Permisos de Bluetooth necesarios",
                    subtitle = "Android requiere el permiso de dispositivos cercanos para listar y conectar tu adaptador ELM327.",
                    accent = amber,
                    iconName = "bluetooth",
                )
            }
            item {
                Button(
                    onClick = { permissionLauncher.launch(arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = red),
                    content = ComposableSingletonsGarageScreens.bluetoothPermissionText,
                )
            }
        } else if (devices.isEmpty()) {
            item(content = ComposableSingletonsGarageScreens.noPairedDevicesBanner)
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Button(
                        onClick = openSettings,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = red),
                        content = ComposableSingletonsGarageScreens.openBluetoothSettingsText,
                    )
                    OutlinedButton(
                        onClick = { devices = onRefresh() },
                        modifier = Modifier.weight(1f),
                        border = BorderStroke(1.dp, line),
                        content = ComposableSingletonsGarageScreens.refreshListText,
                    )
                }
            }
        } else {
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Kicker("ADAPTADORES EMPAREJADOS")
                    TextButton(onClick = { devices = onRefresh() }, content = ComposableSingletonsGarageScreens.refreshText)
                }
            }
            val adapterItem = AdapterPickerItemContent(devices, bluetoothState, onConnect, isBusy)
            // Invoked directly, like VehicleMakeSuggestionItem in AddVehicleSheet.
            items(count = devices.size) { index -> adapterItem.invoke(this, index) }
        }
        item {
            // This button appears in every branch, below the list or the banners.
            TextButton(onClick = openSettings, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsGarageScreens.otherAdapterHelpText)
        }
    }
}

// ─── Fleet import ─────────────────────────────────────────────────────────────

@Composable
fun ImportFleetSheet(
    onImportCsv: suspend (String, DuplicateStrategy) -> FleetImportResult,
    onImportJson: suspend (String, DuplicateStrategy) -> FleetImportResult,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Format 0 is CSV, 1 is JSON, as importFleetSheetAction reads it.
    val importFormat = remember { mutableIntStateOf(0) }
    val rawText = remember { mutableStateOf("") }
    val duplicateStrategy = remember { mutableStateOf(DuplicateStrategy.SKIP) }
    val importResult = remember { mutableStateOf<FleetImportResult?>(null) }
    val isImporting = remember { mutableStateOf(false) }
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            // A stream that cannot be opened leaves the text empty, which keeps the import button
            // disabled. Loading a file clears the previous result, so the panel never describes
            // other content.
            rawText.value = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() } ?: ""
            importResult.value = null
        }
    }

    LazyColumn(
        contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            GarageSheetHeader("IMPORTAR FLOTA", "Carga tu flota", "Cerrar importar flota", onDismiss, ComposableSingletonsGarageScreens.importFleetCloseIcon)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                GarageToggleButton(importFormat.intValue == 0, { importFormat.intValue = 0 }, Modifier.weight(1f), ComposableSingletonsGarageScreens.csvRfcText)
                GarageToggleButton(importFormat.intValue == 1, { importFormat.intValue = 1 }, Modifier.weight(1f), ComposableSingletonsGarageScreens.jsonIxnolixText)
            }
        }
        item {
            // Any MIME type is offered. The format toggle, not the file type, decides how the text
            // is parsed.
            OutlinedButton(
                onClick = { fileLauncher.launch(arrayOf("*/*")) },
                modifier = Modifier.fillMaxWidth(),
                border = BorderStroke(1.dp, line),
                content = ComposableSingletonsGarageScreens.loadFileText,
            )
        }
        item {
            OutlinedTextField(
                value = rawText.value,
                onValueChange = { rawText.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(if (importFormat.intValue == 0) "Contenido CSV" else "Contenido JSON") },
                minLines = 4,
                maxLines = 10,
            )
        }
        item {
            Column {
                Kicker("SI EL VEHÍCULO YA EXISTE")
                // There is one radio row per DuplicateStrategy constant, in declaration order,
                // with SKIP preselected.
                DuplicateStrategy.entries.forEach { strategy ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { duplicateStrategy.value = strategy },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = duplicateStrategy.value == strategy, onClick = { duplicateStrategy.value = strategy })
                        Text(strategy.label, color = white, fontSize = 12.sp)
                    }
                }
            }
        }
        item {
            Button(
                onClick = {
                    isImporting.value = true
                    scope.launch { importFleetSheetAction(onImportCsv, onImportJson, importFormat, rawText, duplicateStrategy, importResult, isImporting) }
                },
                enabled = rawText.value.isNotBlank() && !isImporting.value,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = red),
            ) {
                Text(if (isImporting.value) "Importando…" else "Importar vehículos", fontWeight = FontWeight.Bold)
            }
        }
        importResult.value?.let { result ->
            item {
                PanelCard(Modifier.fillMaxWidth()) {
                    // The kicker is green only when no row was skipped; any errorCount above zero
                    // turns the kicker and the count amber.
                    Kicker("RESULTADO", if (result.errorCount == 0) green else amber)
                    Text("Vehículos importados: ${result.importedVehicles.size}", color = white, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text("Filas omitidas: ${result.errorCount}", color = if (result.errorCount == 0) muted else amber, fontSize = 13.sp)
                    // Each entry of errorDetails is listed in full under the counts.
                    result.errorDetails.forEach { Text(it, color = muted, fontSize = 11.sp) }
                    // This closes the sheet through onDismiss, the same path as the header's close
                    // button.
                    Button(
                        onClick = onDismiss,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = red),
                        content = ComposableSingletonsGarageScreens.doneText,
                    )
                }
            }
        }
    }
}

// ─── Garage export ────────────────────────────────────────────────────────────

@Composable
fun ExportGarageSheet(
    onExportCsv: () -> String,
    onExportJson: () -> String,
    vehicleCount: Int,
    onDismiss: () -> Unit,
) {
    // Format 0 is CSV, 1 is JSON.
    val exportFormat = remember { mutableIntStateOf(0) }
    // This runs during composition, so the export is rebuilt on every recomposition, including
    // each format switch. The preview and the shared text both read this one value, so what is
    // shared is exactly what is shown.
    val exported = if (exportFormat.intValue == 0) onExportCsv() else onExportJson()
    // The result callback is empty, so the chooser's outcome is not used.
    val shareLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    LazyColumn(
        contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            // The count in the title comes from vehicleCount, not from the exported text.
            GarageSheetHeader("EXPORTAR GARAJE", "$vehicleCount vehículos", "Cerrar exportar garaje", onDismiss, ComposableSingletonsGarageScreens.exportGarageCloseIcon)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                GarageToggleButton(exportFormat.intValue == 0, { exportFormat.intValue = 0 }, Modifier.weight(1f), ComposableSingletonsGarageScreens.csvExcelText)
                GarageToggleButton(exportFormat.intValue == 1, { exportFormat.intValue = 1 }, Modifier.weight(1f), ComposableSingletonsGarageScreens.jsonFullText)
            }
        }
        item {
            // A vertically scrolling Box inside a LazyColumn needs a bounded height. Measuring
            // verticalScroll with an infinite maximum height throws, and heightIn(max = 280.dp)
            // supplies the bound, so a long export scrolls inside this box instead.
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 280.dp)
                    .background(surfaceRaised, RoundedCornerShape(14.dp))
                    .border(1.dp, line, RoundedCornerShape(14.dp))
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
            ) {
                Text(exported, color = white, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
        }
        item {
            Button(
                onClick = {
                    val send = Intent(Intent.ACTION_SEND).apply {
                        // The MIME type follows the toggle: format 0 is shared as text/csv and
                        // format 1 as application/json.
                        type = if (exportFormat.intValue == 0) "text/csv" else "application/json"
                        putExtra(Intent.EXTRA_SUBJECT, "Garaje Ixnolix")
                        // The export travels as plain text in EXTRA_TEXT, not as an attached file;
                        // the MIME type only labels it.
                        putExtra(Intent.EXTRA_TEXT, exported)
                    }
                    shareLauncher.launch(Intent.createChooser(send, "Compartir garaje"))
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = red),
                content = ComposableSingletonsGarageScreens.shareText,
            )
        }
    }
}
