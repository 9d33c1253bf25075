/*
 * Hosts the single activity and its top-level Compose screen. onCreate initializes the ad SDK,
 * switches to edge-to-edge drawing with dark system bars, and sets IxnolixApp inside IxnolixTheme
 * as the content. IxnolixApp collects the view model's flows while the lifecycle is at least
 * STARTED and runs runTickLoop for that span. It also keeps the selected tab and the open state of
 * each sheet and dialog. The scaffold stacks a header, a tab-dependent list and a bottom bar with
 * an ad banner and tab navigation. Sheets and the clear-codes dialog are composed after it
 * whenever their state is set, and they route user actions to the view model.
 */
package com.ixnolix.app

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.graphics.toArgb

import com.ixnolix.app.ads.AdmobManager
import android.app.Activity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixnolix.app.ads.AdmobBanner
import com.ixnolix.core.identity.VehicleRecord
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * onCreate runs each time the activity is created, including recreation, so
     * AdmobManager.initialize is called again each time.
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
        // The default viewModel() argument of IxnolixApp resolves to a model owned by this
        // activity. Its state therefore outlives recreation while the composition is rebuilt.
        setContent { IxnolixTheme { IxnolixApp() } }
    }
}

/**
 * The opt-in covers the experimental Material 3 APIs used here, such as ModalBottomSheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IxnolixApp(model: IxnolixViewModel = viewModel()) {
    // Each flow is collected only while the lifecycle is at least STARTED. The delegates read the
    // latest emitted value on every recomposition.
    val state by model.state.collectAsStateWithLifecycle()
    val rpmHistory by model.rpmHistory.collectAsStateWithLifecycle()
    val garageVehicles by model.garageVehicles.collectAsStateWithLifecycle()
    val activeVehicle by model.activeVehicle.collectAsStateWithLifecycle()
    val bluetoothState by model.bluetoothState.collectAsStateWithLifecycle()
    val actuatorLiveState by model.actuatorLiveState.collectAsStateWithLifecycle()
    // Coroutines launched from this scope, such as the vehicle save and the code clear, are
    // cancelled when IxnolixApp leaves the composition.
    val scope = rememberCoroutineScope()
    // The context is used only to reach the hosting Activity for interstitials.
    val context = LocalContext.current

    // The tab and sheet flags use rememberSaveable, so the open tab and any open sheet or dialog
    // come back after the activity is recreated.
    var tab by rememberSaveable { mutableStateOf(AppTab.PANEL) }
    var showMenu by rememberSaveable { mutableStateOf(false) }
    var showGarageSheet by rememberSaveable { mutableStateOf(false) }
    var showAddVehicleSheet by rememberSaveable { mutableStateOf(false) }
    var showBluetoothPicker by rememberSaveable { mutableStateOf(false) }
    var showImportSheet by rememberSaveable { mutableStateOf(false) }
    var showExportSheet by rememberSaveable { mutableStateOf(false) }
    var showClearCodesDialog by rememberSaveable { mutableStateOf(false) }
    // Unlike the flags around it, this uses plain remember, so recreation drops it and the detail
    // sheet does not reopen. A non-null value is what shows that sheet.
    var selectedVehicle by remember { mutableStateOf<VehicleRecord?>(null) }
    // Starts at 6 until the active vehicle supplies a usable count. The tests tab reads it and
    // writes it back.
    var activeCylinderCount by rememberSaveable { mutableIntStateOf(6) }

    // Runs on first composition, including after recreation, and again whenever activeVehicle
    // changes. Only counts in 1..8 are copied. A vehicle with 4 sets 4, while null or 12 leave the
    // previous value, so a manual choice stays until activeVehicle changes with an in-range count.
    LaunchedEffect(activeVehicle) {
        activeVehicle.specs.cylinderCount?.takeIf { it in 1..8 }?.let { activeCylinderCount = it }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // repeatOnLifecycle starts runTickLoop each time the lifecycle reaches STARTED and cancels it
    // when the lifecycle drops below. The loop therefore runs only while the screen is started.
    // The keys restart the whole effect if the owner or model changes.
    LaunchedEffect(lifecycleOwner, model) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            runTickLoop(model)
        }
    }

    // Scaffold hands the body padding for the header and bottom bar. BrandHeader applies the
    // status-bar inset itself.
    Scaffold(
        topBar = {
            BrandHeader(
                onMenuClick = { showMenu = true },
            )
        },
        bottomBar = {
            Column {
                // The banner sits above the divider and navigation bar. NavigationBar applies the
                // system navigation-bar inset through its default window insets.
                AdmobBanner()
                HorizontalDivider(color = line.copy(alpha = 0.7f))
                NavigationBar(containerColor = ink, tonalElevation = 0.dp) {
                    // There is one navigation item per AppTab entry, in declaration order.
                    AppTab.entries.forEach { item ->
                        val selected = tab == item
                        NavigationBarItem(
                            selected = selected,
                            onClick = {
                                if (tab != item) {
                                    tab = item
                                    val activity = context as? Activity
                                    if (activity != null) {
                                        AdmobManager.showInterstitial(activity)
                                    }
                                }
                            },
                            icon = { AppGlyph(item.icon, if (tab == item) red else muted) },
                            label = { Text(item.title, fontSize = 10.sp, fontWeight = if (tab == item) FontWeight.Bold else FontWeight.Normal) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = red,
                                unselectedIconColor = muted,
                                selectedTextColor = white,
                                unselectedTextColor = muted,
                                indicatorColor = red.copy(alpha = 0.11f),
                            ),
                        )
                    }
                }
            }
        },
        containerColor = ink,
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The body is capped at 900dp and centred by the Box, matching the header row's cap so
            // both line up on wide screens.
            LazyColumn(
                modifier = Modifier
                    .widthIn(max = 900.dp)
                    .fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 22.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // The first row is a heading chosen by the current tab.
                item {
                    when (tab) {
                        AppTab.PANEL -> SectionHeading(
                            "El pulso de tu motor.",
                            "Tu espacio de diagnóstico. Todo bajo control.",
                        )
                        AppTab.DIAGNOSTIC -> SectionHeading(
                            "Escucha lo que pasa.",
                            "Lectura de fallas y estado del motor en un solo lugar.",
                        )
                        AppTab.TESTS -> SectionHeading(
                            "Control de actuadores.",
                            "Pruebas bidireccionales UDS y rutinas de servicio.",
                        )
                        AppTab.HISTORY -> SectionHeading(
                            "Cada paso cuenta.",
                            "Registro de actividad de esta sesión.",
                        )
                    }
                }

                item {
                    // ConnectionCard appears on every tab. Its arguments are positional: state,
                    // active vehicle, garage-sheet opener, connect, Bluetooth-picker opener,
                    // disconnect.
                    ConnectionCard(
                        state,
                        activeVehicle,
                        { showGarageSheet = true },
                        connectAction(model),
                        { showBluetoothPicker = true },
                        disconnectAction(model),
                    )
                }

                // Tab-specific rows are added directly in the list scope, not inside an item
                // block. A new AppTab entry needs a branch here and in the heading above.
                when (tab) {
                    // The panel's trailing lambda jumps to the diagnostic tab.
                    AppTab.PANEL -> dashboardItems(
                        state,
                        rpmHistory,
                    ) { tab = AppTab.DIAGNOSTIC }

                    // The diagnostic trailing lambda only opens the confirmation dialog; codes are
                    // cleared from its confirm button.
                    AppTab.DIAGNOSTIC -> diagnosticItems(
                        state,
                        scanAction(model),
                    ) { showClearCodesDialog = true }
                    // The test rows read activeCylinderCount and write it back through the lambda.
                    // The LaunchedEffect above may later overwrite that value.
                    AppTab.TESTS -> actuatorItems(
                        state,
                        actuatorLiveState,
                        activeCylinderCount,
                        { activeCylinderCount = it },
                        startActuatorTestAction(model),
                        abortActuatorTestAction(model),
                        resetActuatorStateAction(model),
                    )
                    AppTab.HISTORY -> historyItems(
                        state,
                    )
                }

                // A trailing spacer adds room below the last row.
                item {
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }

    // Profile and settings
    if (showMenu) {
        // The profile and settings sheet closes through its dismiss request or the × button.
        ModalBottomSheet(
            onDismissRequest = { showMenu = false },
            containerColor = surface,
            tonalElevation = 0.dp,
        ) {
            LazyColumn(
                contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Kicker("CENTRO DE CONTROL", red)
                            Spacer(Modifier.height(8.dp))
                            Text("Perfil y configuración", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        }
                        IconButton(
                            onClick = { showMenu = false },
                            modifier = Modifier.semantics {
                                contentDescription = "Cerrar perfil y configuración"
                            },
                        ) { Text("×") }
                    }
                }
                item {
                    // ProfileContent's callback swaps sheets, closing the menu and opening the
                    // garage sheet.
                    ProfileContent(state, activeVehicle) {
                        showMenu = false
                        showGarageSheet = true
                    }
                }
            }
        }
    }

    // Bottom Sheets
    if (showGarageSheet) {
        ModalBottomSheet(onDismissRequest = { showGarageSheet = false }, containerColor = surface, tonalElevation = 0.dp) {
            // The callbacks are positional. Choosing a vehicle makes it active and closes this
            // sheet. Add, import and export open their own sheets but leave this flag set, so the
            // garage sheet is still open when they close. The detail callback stores the vehicle
            // for the detail sheet. Delete passes the id straight to the model.
            GarageSheet(
                garageVehicles,
                activeVehicle.id,
                { model.selectVehicle(it); showGarageSheet = false },
                { showAddVehicleSheet = true },
                { showImportSheet = true },
                { showExportSheet = true },
                { selectedVehicle = it },
                { model.deleteVehicle(it) },
                { showGarageSheet = false },
            )
        }
    }

    if (showAddVehicleSheet) {
        ModalBottomSheet(onDismissRequest = { showAddVehicleSheet = false }, containerColor = surface, tonalElevation = 0.dp) {
            AddVehicleSheet(
                { record ->
                    scope.launch {
                        model.saveVehicle(record)
                        showAddVehicleSheet = false
                    }
                },
                { vin -> resolveVin(model, vin) },
                model.getPairedBluetoothDevices(),
                { address -> connectAndReadVin(model, address) },
                { showAddVehicleSheet = false },
            )
        }
    }

    // selectedVehicle is a delegated property, so the compiler cannot smart-cast it after this
    // check, which is why the reads below use !!.
    if (selectedVehicle != null) {
        ModalBottomSheet(onDismissRequest = { selectedVehicle = null }, containerColor = surface, tonalElevation = 0.dp) {
            VehicleDetailSheet(
                selectedVehicle!!,
                selectedVehicle!!.id == activeVehicle.id,
                {
                    // Making the vehicle active closes both the detail and garage sheets,
                    // returning straight to the main screen.
                    model.selectVehicle(selectedVehicle!!.id)
                    selectedVehicle = null
                    showGarageSheet = false
                },
                { selectedVehicle = null },
            )
        }
    }

    if (showBluetoothPicker) {
        ModalBottomSheet(onDismissRequest = { showBluetoothPicker = false }, containerColor = surface, tonalElevation = 0.dp) {
            // The picker gets the current paired list plus a lambda to query it again. The connect
            // lambda does not itself close the picker.
            AdapterPickerSheet(
                bluetoothState,
                model.getPairedBluetoothDevices(),
                { model.connectReal(it) },
                { model.getPairedBluetoothDevices() },
                { showBluetoothPicker = false },
            )
        }
    }

    if (showImportSheet) {
        ModalBottomSheet(onDismissRequest = { showImportSheet = false }, containerColor = surface, tonalElevation = 0.dp) {
            // Both importers are wrapped so the sheet passes only content and strategy; the model
            // is bound here.
            ImportFleetSheet(
                { content, strategy -> runFleetCsvImport(model, content, strategy) },
                { content, strategy -> runFleetJsonImport(model, content, strategy) },
                { showImportSheet = false },
            )
        }
    }

    if (showExportSheet) {
        ModalBottomSheet(onDismissRequest = { showExportSheet = false }, containerColor = surface, tonalElevation = 0.dp) {
            // Exports run only when the sheet invokes these lambdas. The vehicle count is passed
            // as a plain value.
            ExportGarageSheet(
                { model.exportGarageCsv() },
                { model.exportGarageJson() },
                garageVehicles.size,
                { showExportSheet = false },
            )
        }
    }

    // The confirm button launches the clear and closes the dialog at once, without waiting for the
    // clear to finish.
    if (showClearCodesDialog) {
        AlertDialog(
            onDismissRequest = { showClearCodesDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch { clearDiagnosticCodes(model) }
                        showClearCodesDialog = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = red),
                ) { Text("Borrar") }
            },
            dismissButton = {
                TextButton(onClick = { showClearCodesDialog = false }) { Text("Cancelar") }
            },
            title = {
                Text(
                    "¿Borrar las fallas del vehículo?",
                    fontWeight = FontWeight.Black,
                    fontSize = 24.sp,
                    lineHeight = 27.sp,
                )
            },
            text = { Text("Se enviará Mode 04 al ECU real. Hazlo con el contacto activado y detenido.", color = muted) },
            containerColor = surfaceRaised,
            shape = RoundedCornerShape(16.dp),
        )
    }
}

/**
 * Header row drawn under edge-to-edge layout.
 */
@Composable
private fun BrandHeader(
    onMenuClick: () -> Unit,
) {
    // The ink background fills the status-bar area first, then the inset padding pushes the row
    // below it. Without that padding the logo would sit under the status bar.
    Box(
        Modifier
            .fillMaxWidth()
            .background(ink)
            .windowInsetsPadding(WindowInsets.statusBars),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier
                .widthIn(max = 900.dp)
                .fillMaxWidth()
                .height(77.dp)
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The logo is a red slanted quadrilateral built from fractional corner points, so it
            // scales with the canvas. At 37px the top edge runs from about x=6.7 to x=33.3.
            Canvas(Modifier.size(37.dp)) {
                val w = size.width
                val h = size.height
                val p = Path().apply {
                    moveTo(w * 0.18f, h * 0.08f)
                    lineTo(w * 0.90f, h * 0.08f)
                    lineTo(w * 0.71f, h * 0.92f)
                    lineTo(0f, h * 0.92f)
                    close()
                }
                drawPath(p, red)
                // Each ink stroke leans 0.07w over 0.33h, about the same slope as the left edge
                // (0.18w over 0.84h), so both cuts run parallel to it.
                drawLine(ink, Offset(w * 0.34f, h * 0.33f), Offset(w * 0.27f, h * 0.66f), 4.dp.toPx())
                drawLine(ink, Offset(w * 0.56f, h * 0.33f), Offset(w * 0.49f, h * 0.66f), 4.dp.toPx())
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1f lets the title column take the remaining width, pushing the menu button to
            // the far right.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("IXNOLIX", fontSize = 22.sp, fontWeight = FontWeight.Black, color = white, letterSpacing = 3.sp)
                Text("DIAGNÓSTICO AUTOMOTRIZ", fontSize = 8.sp, color = muted, letterSpacing = 1.4.sp)
            }
            IconButton(
                onClick = onMenuClick,
                modifier = Modifier
                    .background(surface, RoundedCornerShape(14.dp))
                    .semantics {
                        contentDescription = "Abrir perfil y configuración"
                    },
            ) {
                Text("≡")
            }
        }
    }
}
