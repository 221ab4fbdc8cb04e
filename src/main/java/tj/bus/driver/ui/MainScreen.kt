/*
 * Builds the driver's main screen in Compose. It collects the view model's flows with lifecycle
 * awareness and shows one of two things: the card of the active track, or the route and direction
 * choice. Below that come the large start/stop button, a read-only status block, an update banner
 * and the dialogs. Starting or resuming a trip always runs the same chain: withPermissions, then
 * permissionLauncher, then proceed, then the settings check and gpsLauncher, then runAction, which
 * calls the view model. dialog and pending are saved across recreation, and the launcher callbacks
 * read and clear pending. The resumes counter is the key that makes the permission and location
 * checks run again.
 */
package tj.bus.driver.ui

import android.Manifest
import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import kotlin.math.roundToInt
import tj.bus.driver.BuildConfig
import tj.bus.driver.R
import tj.bus.driver.data.api.Direction
import tj.bus.driver.data.api.Route
import tj.bus.driver.system.LocationAccess
import tj.bus.driver.system.PowerSettings
import tj.bus.driver.tracking.GpsState
import tj.bus.driver.tracking.LocationSources
import tj.bus.driver.tracking.TrackingConfig
import tj.bus.driver.update.UpdateState

/**
 * One shape is shared by the cards, the status frame, the dialogs and the list rows, so their
 * corners match and clipping matches borders.
 */
private val CardShape = RoundedCornerShape(16.dp)

/** Главный экран водителя: маршрут, кнопка записи и статусы. */
@Composable
fun MainScreen(vm: MainViewModel, onOpenBattery: () -> Unit) {
    // Used for permission and location checks and for opening settings; the launcher callbacks and
    // Play Services listeners capture it.
    val context = LocalContext.current
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED; each
    // delegated value triggers recomposition when its flow emits.
    val tracking by vm.tracking.collectAsStateWithLifecycle()
    val activeTrack by vm.activeTrack.collectAsStateWithLifecycle()
    val selection by vm.selection.collectAsStateWithLifecycle()
    val routes by vm.routes.collectAsStateWithLifecycle()
    val counts by vm.counts.collectAsStateWithLifecycle()
    val pendingAll by vm.pendingAll.collectAsStateWithLifecycle()
    val online by vm.online.collectAsStateWithLifecycle()
    val syncError by vm.syncError.collectAsStateWithLifecycle()
    val update by vm.update.collectAsStateWithLifecycle()

    // Диалоги переживают поворот экрана: rememberSaveable, не remember.
    var dialog by rememberSaveable { mutableStateOf(MainDialog.NONE) }
    // The action that waits on a system permission or location dialog. It is saved because the
    // activity can be recreated while that dialog is open, and both launcher callbacks read it and
    // then reset it.
    var pending by rememberSaveable { mutableStateOf(PendingAction.NONE) }
    // Уведомления запрашиваем только один раз.
    var notificationsAsked by rememberSaveable { mutableStateOf(false) }
    // Счётчик возвратов на экран: ключ для перепроверки разрешения и геолокации.
    var resumes by remember { mutableIntStateOf(0) }

    // Runs its block on every ON_RESUME, including the first one, so any return from a settings
    // screen raises resumes. The empty onPauseOrDispose is required by this effect's API.
    LifecycleResumeEffect(Unit) {
        resumes++
        onPauseOrDispose { }
    }

    // remember(resumes): после возврата из настроек системы проверки проходят заново.
    val hasPermission = remember(resumes) { LocationAccess.hasFinePermission(context) }
    // Read only by the GPS status line when no recording is under way; while recording, the line
    // shows tracking.gps instead.
    val locationOn = remember(resumes) { LocationAccess.isLocationEnabled(context) }

    // Drives the button colour and label, the update lock and whether permissions are requested on
    // open.
    val recording = tracking.recording
    // Активный рейс без идущей записи — прерванный; решение о нём принимает водитель.
    val interrupted = activeTrack != null && !recording && !vm.launching
    // Last step of the start chain. The shown callers reach it only after fine location permission
    // is granted and location is enabled, or when Play Services reports the settings as satisfied.
    // With NONE, it only raises the counter so the status line refreshes.
    fun runAction(action: PendingAction) {
        // Толчок счётчика перепроверяет разрешение и геолокацию.
        resumes++
        when (action) {
            PendingAction.START -> vm.start()
            PendingAction.RESUME -> vm.resume()
            PendingAction.NONE -> Unit
        }
    }

    // Receives the result of the Play Services resolution dialog. It is registered during
    // composition, so proceed can launch it later from an asynchronous listener.
    val gpsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { result ->
        val action = pending
        // Cleared before acting, so that a stale value cannot replay the same action on a later
        // callback.
        pending = PendingAction.NONE
        // RESULT_OK означает, что геолокацию включили; иначе смотрим настройки системы.
        if (result.resultCode == Activity.RESULT_OK || LocationAccess.isLocationEnabled(context)) {
            runAction(action)
        } else if (action != PendingAction.NONE) {
            // The explanatory dialog is shown only when the driver pressed a button; the request
            // made on opening stays silent.
            dialog = MainDialog.NEED_GPS
        } else {
            // Отказ без ожидающего действия: толчок обновляет строку GPS.
            resumes++
        }
    }

    // Precondition: fine location permission is already granted. If location is on, it acts at
    // once. With Play Services, it asks the system to resolve the settings. Otherwise it shows the
    // NEED_GPS dialog, whose button opens the location settings.
    fun proceed(action: PendingAction) {
        if (LocationAccess.isLocationEnabled(context)) {
            runAction(action)
        } else if (LocationSources.hasPlayServices(context)) {
            // Play Services есть — системный диалог включения геолокации.
            pending = action
            // The request asks for high accuracy at the tracking interval, so the resolution
            // dialog covers the settings that tracking needs; setAlwaysShow(true) asks Play
            // Services to always show the dialog.
            val request = LocationSettingsRequest.Builder()
                .addLocationRequest(LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, TrackingConfig.REQUEST_INTERVAL_MS).build())
                .setAlwaysShow(true)
                .build()
            // The check is asynchronous, so pending has to be set before it, because the listeners
            // and gpsLauncher's callback run later.
            LocationServices.getSettingsClient(context)
                .checkLocationSettings(request)
                .addOnSuccessListener {
                    // Геолокация уже включена — ожидание не нужно.
                    pending = PendingAction.NONE
                    // Reached when the settings already satisfy the request even though
                    // isLocationEnabled returned false.
                    runAction(action)
                }
                .addOnFailureListener { exception ->
                    val intentShown = exception is ResolvableApiException &&
                        try {
                            // Only a ResolvableApiException carries a resolution that can be
                            // launched. If the launch throws, the exception is caught and treated
                            // as not shown.
                            gpsLauncher.launch(IntentSenderRequest.Builder(exception.resolution).build())
                            true
                        } catch (e: Exception) {
                            false
                        }
                    if (!intentShown) {
                        // No result callback will arrive, so the waiting action is dropped and the
                        // driver gets the explanation dialog.
                        pending = PendingAction.NONE
                        dialog = MainDialog.NEED_GPS
                    }
                }
        } else {
            // Без Play Services — диалог со ссылкой на настройки.
            dialog = MainDialog.NEED_GPS
        }
    }

    // The per-permission result map is ignored and fine location is checked again directly. A
    // denied notification permission therefore never blocks starting.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { _ ->
        val action = pending
        pending = PendingAction.NONE
        when {
            // Goes on with the saved action, including NONE. On opening the screen with location
            // off, this still brings up the system location dialog, and a refusal there only
            // refreshes the GPS line.
            LocationAccess.hasFinePermission(context) -> proceed(action)
            // Отказ при явном действии водителя — объясняем, как выдать разрешение.
            action != PendingAction.NONE -> dialog = MainDialog.NEED_PERMISSION
            else -> resumes++
        }
    }

    // Entry point for START, RESUME and the request on opening. Example: on the first START with
    // nothing granted, the list holds three permissions. If the driver then grants location but
    // denies notifications, the next tap finds an empty list and goes straight to proceed.
    fun withPermissions(action: PendingAction) {
        val missing = buildList {
            if (!LocationAccess.hasFinePermission(context)) {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
                // Coarse location is requested together with fine location; the result handler
                // later checks only fine location.
                add(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
            // Уведомления просим один раз, чтобы не зацикливать запрос.
            if (!LocationAccess.hasNotificationPermission(context) && !notificationsAsked) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // notificationsAsked becomes true on any launch, even one that asks only for location, so
        // notifications are requested at most once per saved screen state.
        if (missing.isEmpty()) proceed(action) else {
            pending = action
            notificationsAsked = true
            permissionLauncher.launch(missing.toTypedArray())
        }
    }

    // Saved so that the LaunchedEffect below, which runs again when the composition is recreated
    // after rotation, does not ask a second time.
    var askedOnOpen by rememberSaveable { mutableStateOf(false) }

    // Разрешения запрашиваем сразу при открытии, но не во время идущей записи.
    LaunchedEffect(Unit) {
        if (!askedOnOpen) {
            askedOnOpen = true
            // recording is read as it stands at the first composition; if a recording is under
            // way, nothing is requested.
            if (!recording) withPermissions(PendingAction.NONE)
        }
    }

    // The whole screen scrolls, and safeDrawingPadding keeps the content clear of system bars and
    // cutouts.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Обновление стоит выше маршрута и статусов.
        UpdateBanner(
            state = update,
            recording = recording,
            onDownload = vm::downloadUpdate,
            onInstall = vm::installUpdate,
        )

        // Copied into a local value so the null check smart-casts; a delegated property cannot be
        // smart-cast.
        val active = activeTrack
        if (active != null) {
            // Есть активный рейс — показываем его маршрут.
            RouteCard(
                label = stringResource(R.string.recording_now),
                title = active.routeLabel,
                subtitle = active.directionLabel.takeIf { it.isNotBlank() },
                highlighted = true,
                onClick = null,
            )
        } else {
            // Одно состояние выбора рисует и карточку, и список направлений.
            val route = selection.route
            // Fallback title order: loaded routes with nothing chosen show "choose"; an empty list
            // after a failure shows the error; anything else shows loading.
            RouteCard(
                label = stringResource(R.string.route_label),
                title = route?.title ?: stringResource(
                    when {
                        routes.isNotEmpty() -> R.string.route_choose
                        vm.routesFailed -> R.string.routes_failed
                        else -> R.string.routes_loading
                    },
                ),
                subtitle = if (routes.size > 1 && route != null) stringResource(R.string.route_change) else null,
                highlighted = false,
                onClick = when {
                    // Examples: several routes, or exactly one route that is not yet chosen, opens
                    // the picker. An empty list that is not loading retries on tap. One route that
                    // is already chosen, or a load in progress, leaves the card not clickable.
                    routes.size > 1 || (routes.isNotEmpty() && route == null) -> { { dialog = MainDialog.PICK_ROUTE } }
                    routes.isEmpty() && !vm.routesLoading -> vm::refreshRoutes
                    else -> null
                },
            )
            // Маршруты не загрузились — явная кнопка повтора.
            if (routes.isEmpty() && vm.routesFailed) {
                OutlinedButton(
                    onClick = vm::refreshRoutes,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
                ) { Text(stringResource(R.string.action_retry)) }
            }
            // With more than one direction a picker is shown, with exactly one its name is shown,
            // and with none nothing is shown.
            route?.let {
                if (it.directions.size > 1) {
                    DirectionPicker(it.directions, selection.direction, vm::selectDirection)
                } else {
                    // Одно направление — выбора нет, но водитель должен его видеть.
                    it.directions.firstOrNull()?.let { d ->
                        Text(text = d.name, style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
        }

        // Кнопка недоступна, пока выбор не полон, идёт запуск рейса или есть прерванный рейс.
        BigButton(recording = recording, enabled = recording || (selection.complete && !vm.launching && !interrupted)) {
            // Stopping always goes through a confirmation dialog; starting goes through the full
            // permission and location chain.
            if (recording) dialog = MainDialog.CONFIRM_STOP else withPermissions(PendingAction.START)
        }

        // The hint appears only when idle, with no complete selection and no active track, which
        // is the case where the button is disabled for lack of a choice.
        if (!recording && !selection.complete && activeTrack == null) {
            Text(
                text = stringResource(R.string.hint_choose_route),
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )
        }

        // Статусы только для чтения, в общей рамке.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .border(2.dp, Color.Black, CardShape)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // Unknown accuracy shows as 0; for example, 12.6 m rounds to 13.
            val acc = tracking.accuracyM?.roundToInt() ?: 0
            // Priority: a missing permission wins. Then, while recording, the live GPS state
            // decides. Only when idle does the location switch decide between "off" and "ready".
            val (gpsText, gpsTone) = when {
                !hasPermission -> stringResource(R.string.gps_no_permission) to Tone.BAD
                recording -> when (tracking.gps) {
                    GpsState.OFF -> stringResource(R.string.gps_off) to Tone.BAD
                    GpsState.SEARCHING -> stringResource(R.string.gps_searching) to Tone.BAD
                    GpsState.WEAK -> stringResource(R.string.gps_weak, acc) to Tone.BAD
                    GpsState.OK -> stringResource(R.string.gps_ok, acc) to Tone.GOOD
                }
                // Запись не идёт — точность ещё не известна.
                !locationOn -> stringResource(R.string.gps_off) to Tone.BAD
                else -> stringResource(R.string.gps_ready) to Tone.NEUTRAL
            }
            // Each row is separated by a black divider to match the frame.
            StatusRow(stringResource(R.string.status_gps), gpsText, gpsTone)
            HorizontalDivider(color = Color.Black)
            StatusRow(
                stringResource(R.string.status_network),
                stringResource(if (online) R.string.network_online else R.string.network_offline),
                if (online) Tone.GOOD else Tone.BAD,
            )
            HorizontalDivider(color = Color.Black)
            StatusRow(stringResource(R.string.status_recorded), counts.total.toString(), Tone.NEUTRAL)
            HorizontalDivider(color = Color.Black)
            StatusRow(
                stringResource(R.string.status_sent),
                counts.sent.toString(),
                if (counts.total > 0 && counts.sent == counts.total) Tone.GOOD else Tone.NEUTRAL,
            )
            // В очереди точки с прошлых рейсов — «Отправлено» считает только текущий рейс.
            if (pendingAll > counts.total - counts.sent) {
                HorizontalDivider(color = Color.Black)
                StatusRow(stringResource(R.string.status_pending), pendingAll.toString(), Tone.NEUTRAL)
            }
        }

        // Ошибка синхронизации видна водителю.
        syncError?.let { error ->
            Text(
                text = stringResource(R.string.sync_error, error),
                style = MaterialTheme.typography.bodyMedium,
                color = AppColors.bad,
            )
        }

        // Ссылка на настройки батареи; красная, пока оптимизация не отключена.
        TextButton(
            onClick = onOpenBattery,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        ) {
            Text(
                text = stringResource(
                    if (vm.batteryOptimizationOff) R.string.battery_link
                    else R.string.battery_link_warning,
                ),
                color = if (vm.batteryOptimizationOff) AppColors.brand else AppColors.bad,
                textAlign = TextAlign.Center,
            )
        }

        // Shows the build's version name in muted colour at the bottom of the scrolling content.
        Text(
            text = stringResource(R.string.version_line, BuildConfig.VERSION_NAME),
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.outlineVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium,
        )
    }

    // dialog holds a single value, so at most one of these dialogs is shown at a time. The
    // interrupted-trip dialog appears only when no other dialog is open.
    when (dialog) {
        MainDialog.CONFIRM_STOP -> BigDialog(
            title = stringResource(R.string.dialog_stop_title),
            text = stringResource(R.string.dialog_stop_text),
            confirmText = stringResource(R.string.dialog_stop_yes),
            onConfirm = { dialog = MainDialog.NONE; vm.stop() },
            dismissText = stringResource(R.string.dialog_stop_no),
            onDismiss = { dialog = MainDialog.NONE },
            confirmColor = AppColors.stop,
        )
        // A refused permission can then only be granted from the app's details page, which is what
        // the confirm button opens.
        MainDialog.NEED_PERMISSION -> BigDialog(
            title = stringResource(R.string.dialog_permission_title),
            text = stringResource(R.string.dialog_permission_text),
            confirmText = stringResource(R.string.action_open_settings),
            onConfirm = { dialog = MainDialog.NONE; PowerSettings.openAppDetails(context) },
            dismissText = stringResource(R.string.action_cancel),
            onDismiss = { dialog = MainDialog.NONE },
        )
        MainDialog.NEED_GPS -> BigDialog(
            title = stringResource(R.string.dialog_gps_title),
            text = stringResource(R.string.dialog_gps_text),
            confirmText = stringResource(R.string.dialog_gps_enable),
            // Вернувшись, LifecycleResumeEffect перепроверит геолокацию сам.
            onConfirm = { dialog = MainDialog.NONE; PowerSettings.openLocationSettings(context) },
            dismissText = stringResource(R.string.action_cancel),
            onDismiss = { dialog = MainDialog.NONE },
        )
        // Picking a route selects it in the view model and closes the picker in one step.
        MainDialog.PICK_ROUTE -> RoutePickerDialog(
            routes = routes,
            selectedId = selection.route?.id,
            onPick = { vm.selectRoute(it); dialog = MainDialog.NONE },
            onDismiss = { dialog = MainDialog.NONE },
        )
        MainDialog.NONE -> {
            // Copied into a local value so the null check smart-casts inside the dialog.
            val track = activeTrack
            if (interrupted && track != null) {
                // Прерванный рейс: водитель решает, продолжить его или завершить.
                BigDialog(
                    title = stringResource(R.string.dialog_interrupted_title),
                    text = stringResource(
                        R.string.dialog_interrupted_text,
                        listOf(track.routeLabel, track.directionLabel)
                            .filter { s -> s.isNotBlank() }
                            .joinToString(", "),
                    ),
                    confirmText = stringResource(R.string.dialog_interrupted_resume),
                    onConfirm = { withPermissions(PendingAction.RESUME) },
                    dismissText = stringResource(R.string.dialog_interrupted_finish),
                    onDismiss = { vm.stop() },
                    confirmColor = AppColors.go,
                    onDismissRequest = null,
                )
            }
        }
    }
}

/**
 * Крупный диалог: заголовок, текст и две кнопки во всю ширину. [onDismissRequest] — реакция на
 * «Назад» и тап мимо диалога; null — диалог закрывают только его кнопки.
 */
@Composable
private fun BigDialog(
    title: String,
    text: String,
    confirmText: String,
    onConfirm: () -> Unit,
    dismissText: String,
    onDismiss: () -> Unit,
    confirmColor: Color = AppColors.brand,
    onDismissRequest: (() -> Unit)? = onDismiss,
) {
    // When onDismissRequest is null, both dismissal flags are off and the lambda does nothing, so
    // only the two buttons close the dialog.
    Dialog(
        onDismissRequest = { onDismissRequest?.invoke() },
        properties = DialogProperties(
            dismissOnBackPress = onDismissRequest != null,
            dismissOnClickOutside = onDismissRequest != null,
        ),
    ) {
        // A white surface with a thick black border and large buttons at least 72 dp tall keep the
        // dialog readable and easy to tap.
        Surface(shape = CardShape, color = Color.White, border = BorderStroke(2.dp, Color.Black)) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(text = title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text(text = text, style = MaterialTheme.typography.bodyLarge)
                // The confirm colour can be set by the caller: red for stopping, the start colour
                // for resuming, and the brand colour by default.
                Button(
                    onClick = onConfirm,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = confirmColor, contentColor = Color.White),
                ) {
                    Text(confirmText, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                }
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp),
                    border = BorderStroke(2.dp, Color.Black),
                ) {
                    Text(dismissText, fontSize = 22.sp, color = Color.Black, textAlign = TextAlign.Center)
                }
            }
        }
    }
}

/**
 * The main 200 dp button: the stop colour and finish label while recording, the start colour and
 * label otherwise. The disabled colours are set explicitly instead of using the theme defaults.
 */
@Composable
private fun BigButton(recording: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(200.dp),
        enabled = enabled,
        shape = RoundedCornerShape(28.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (recording) AppColors.stop else AppColors.go,
            contentColor = Color.White,
            // Свои цвета для недоступного состояния.
            disabledContainerColor = Color(0xFFBDBDBD),
            disabledContentColor = Color(0xFF424242),
        ),
    ) {
        Text(
            text = stringResource(if (recording) R.string.button_finish else R.string.button_start),
            fontSize = 42.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Route or active-track card. It is tappable only when onClick is given, and then it is announced
 * as a button.
 */
@Composable
private fun RouteCard(
    label: String,
    title: String,
    subtitle: String?,
    highlighted: Boolean,
    onClick: (() -> Unit)?,
) {
    // clip comes before background, so the fill follows the rounded shape. clickable comes before
    // padding, so the whole card, padding included, reacts to taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(if (highlighted) AppColors.notice else Color.White)
            .border(2.dp, Color.Black, CardShape)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(text = label, style = MaterialTheme.typography.labelMedium)
        Text(text = title, style = MaterialTheme.typography.headlineSmall)
        subtitle?.let {
            Text(text = it, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Directions are compared by id, so the highlight holds even if the selected object is a different
 * instance with the same id.
 */
@Composable
private fun DirectionPicker(
    directions: List<Direction>,
    selected: Direction?,
    onSelect: (Direction) -> Unit,
) {
    // Выбранное направление выделено цветом всей строки.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text = stringResource(R.string.direction_label), style = MaterialTheme.typography.labelMedium)
        directions.forEach { direction ->
            val isSelected = direction.id == selected?.id
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 68.dp)
                    .clip(CardShape)
                    .background(if (isSelected) AppColors.brand else Color.White)
                    .border(BorderStroke(2.dp, if (isSelected) AppColors.brand else Color.Black), CardShape)
                    .selectable(selected = isSelected, role = Role.RadioButton) { onSelect(direction) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = isSelected,
                    onClick = null,
                    colors = RadioButtonDefaults.colors(selectedColor = Color.White, unselectedColor = Color.Black),
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    text = direction.name,
                    style = MaterialTheme.typography.titleMedium,
                    color = if (isSelected) Color.White else Color.Black,
                )
            }
        }
    }
}

/**
 * The label takes the remaining width through weight, so the bold value sits right-aligned in
 * whatever space is left.
 */
@Composable
private fun StatusRow(label: String, value: String, tone: Tone) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.width(12.dp))
        Text(
            text = value,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = when (tone) {
                Tone.GOOD -> AppColors.good
                Tone.BAD -> AppColors.bad
                Tone.NEUTRAL -> Color.Black
            },
            textAlign = TextAlign.End,
        )
    }
}

/** Плашка обновления внутри экрана, не диалог. */
@Composable
private fun UpdateBanner(
    state: UpdateState,
    recording: Boolean,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
) {
    // Nothing is drawn for None, so no empty card takes up space in the column.
    if (state == UpdateState.None) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(AppColors.notice)
            .border(2.dp, Color.Black, CardShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        when (state) {
            is UpdateState.Available, is UpdateState.Failed -> {
                // Available and Failed share one layout. Failed changes the heading and the button
                // text, and notes come only from Available.
                val failed = state is UpdateState.Failed
                val notes = (state as? UpdateState.Available)?.version?.notes.orEmpty()
                Text(
                    text = stringResource(
                        if (failed) R.string.update_failed else R.string.update_available,
                    ),
                    style = MaterialTheme.typography.titleMedium,
                )
                if (notes.isNotBlank()) {
                    Text(text = notes, style = MaterialTheme.typography.bodyMedium)
                }
                // Downloading is blocked while recording, and the text below explains why.
                Button(
                    onClick = onDownload,
                    enabled = !recording,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
                ) {
                    // После ошибки кнопка предлагает повтор.
                    Text(stringResource(if (failed) R.string.action_retry else R.string.update_button))
                }
                if (recording) {
                    Text(text = stringResource(R.string.update_blocked), style = MaterialTheme.typography.bodyMedium)
                }
            }
            is UpdateState.Downloading -> {
                Text(
                    text = stringResource(R.string.update_downloading, state.percent),
                    style = MaterialTheme.typography.titleMedium,
                )
                // The percent is mapped to a 0..1 range; for example, 45 gives 0.45.
                LinearProgressIndicator(
                    progress = { state.percent / 100f },
                    modifier = Modifier.fillMaxWidth().height(8.dp),
                )
            }
            is UpdateState.Ready -> {
                Text(
                    text = stringResource(R.string.update_ready),
                    style = MaterialTheme.typography.titleMedium,
                )
                // Installing is blocked during recording in the same way as downloading.
                Button(
                    onClick = onInstall,
                    enabled = !recording,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
                ) {
                    Text(stringResource(R.string.update_install))
                }
                if (recording) {
                    Text(text = stringResource(R.string.update_blocked), style = MaterialTheme.typography.bodyMedium)
                }
            }
            // None was already returned above; this branch keeps the when exhaustive over every
            // state.
            UpdateState.None -> Unit
        }
    }
}

/** Полноэкранный выбор маршрута. */
@Composable
private fun RoutePickerDialog(
    routes: List<Route>,
    selectedId: String?,
    onPick: (Route) -> Unit,
    onDismiss: () -> Unit,
) {
    // usePlatformDefaultWidth = false lets the surface fill the whole screen instead of the
    // default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = stringResource(R.string.route_choose),
                    style = MaterialTheme.typography.headlineMedium,
                )
                // weight(1f) lets the list take the free height, so the cancel button stays
                // visible at the bottom. Keys by route id keep item identity stable when the list
                // changes.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(routes, key = { it.id }) { route ->
                        val isSelected = route.id == selectedId
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 68.dp)
                                .clip(CardShape)
                                .background(if (isSelected) AppColors.notice else Color.White)
                                .border(2.dp, Color.Black, CardShape)
                                .selectable(selected = isSelected, role = Role.RadioButton) { onPick(route) }
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(
                                selected = isSelected,
                                onClick = null,
                                colors = RadioButtonDefaults.colors(selectedColor = Color.Black, unselectedColor = Color.Black),
                            )
                            Spacer(Modifier.width(12.dp))
                            Text(text = route.title, style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                ) { Text(stringResource(R.string.action_cancel)) }
            }
        }
    }
}
