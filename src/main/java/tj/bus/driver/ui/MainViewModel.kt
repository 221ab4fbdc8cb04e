package tj.bus.driver.ui

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import tj.bus.driver.R
import tj.bus.driver.container
import tj.bus.driver.data.api.ApiException
import tj.bus.driver.data.api.Direction
import tj.bus.driver.data.api.Route
import tj.bus.driver.data.db.PointCounts
import tj.bus.driver.data.db.TrackEntity
import tj.bus.driver.sync.SyncScheduler
import tj.bus.driver.system.PowerSettings
import tj.bus.driver.tracking.TrackingService
import tj.bus.driver.tracking.TrackingState
import tj.bus.driver.tracking.TrackingStatus
import tj.bus.driver.update.UpdateState

class MainViewModel(app: Application) : AndroidViewModel(app) {

    private val container = app.container
    private val dao = container.db.trackDao()

    private val appContext: Context
        get() = getApplication()

    // ---------------- вход ----------------

    /** Токен есть — показываем рабочий экран, нет — экран входа. */
    val loggedIn: StateFlow<Boolean> = container.session.tokenFlow
        .map { it != null }
        .stateIn(viewModelScope, SharingStarted.Eagerly, container.session.token != null)

    var loginBusy by mutableStateOf(false)
        private set

    /** Ресурс текста ошибки входа или null. */
    var loginError by mutableStateOf<Int?>(null)
        private set

    fun login(code: String) {
        val trimmed = code.trim()
        // An empty code is never sent, and a second call while a request is in flight is ignored.
        if (trimmed.isEmpty() || loginBusy) return
        loginBusy = true
        loginError = null
        viewModelScope.launch {
            try {
                val result = container.api.login(trimmed)
                // The session is stored before the catalog request and sync kick run.
                container.session.save(result.token, result.driverName)
                refreshRoutes()
                SyncScheduler.kickNow(appContext)
            } catch (e: ApiException) {
                // Here a 401 means a rejected code and maps to the invalid-code message; it does
                // not clear the session as it does in refreshRoutes.
                loginError = when (e.code) {
                    in INVALID_CODE_STATUSES -> R.string.login_error_code
                    429 -> R.string.login_error_throttled
                    else -> R.string.error_server
                }
            } catch (e: IOException) {
                loginError = R.string.error_no_network
            } finally {
                loginBusy = false
            }
        }
    }

    // ---------------- выбор маршрута ----------------

    /**
     * Выбор хранится как id маршрута и направления; combine собирает их вместе с каталогом
     * в один [Selection], так что на изменение любого из трёх приходит ровно одно значение.
     */
    private val routesFlow = MutableStateFlow(container.settings.cachedRoutes())
    private val routeId = MutableStateFlow(container.settings.routeId)
    private val directionId = MutableStateFlow(container.settings.directionId)

    val routes: StateFlow<List<Route>> = routesFlow.asStateFlow()

    /**
     * Текущий выбор маршрута/направления из одного combine-потока (id → объект). Пока направлений
     * несколько — пользователь выбирает явно; старт возможен только при [Selection.complete].
     */
    val selection: StateFlow<Selection> =
        combine(routesFlow, routeId, directionId) { routes, routeId, dirId ->
            resolveSelection(routes, routeId, dirId)
        }.stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            resolveSelection(routesFlow.value, routeId.value, directionId.value),
        )

    /** Идёт ли запрос каталога сейчас. */
    var routesLoading by mutableStateOf(false)
        private set

    /** Последний запрос упал, а кэша нет — показать повторяемую ошибку. */
    var routesFailed by mutableStateOf(false)
        private set

    /** Находит маршрут и направление по их id в каталоге; не найденное остаётся null. */
    private fun resolveSelection(routes: List<Route>, routeId: String, directionId: String): Selection {
        // Ids that no longer exist in the catalog resolve to null rather than failing.
        val route = routes.firstOrNull { it.id == routeId }
        val direction = route?.directions?.firstOrNull { it.id == directionId }
        return Selection(route, direction)
    }

    /** Подтянуть каталог с сервера в фоне; при единственном маршруте — автовыбор. */
    fun refreshRoutes() {
        if (routesLoading) return
        routesLoading = true
        routesFailed = false
        viewModelScope.launch {
            try {
                val fresh = container.api.routes()
                container.settings.saveRoutes(fresh)
                routesFlow.value = fresh
                // Единственный маршрут выбираем автоматически, если он ещё не выбран.
                if (fresh.size == 1 && routeId.value != fresh[0].id) selectRoute(fresh[0])
            } catch (e: IOException) {
                // При наличии кэша ошибку не показываем.
                routesFailed = routesFlow.value.isEmpty()
            } catch (e: ApiException) {
                if (e.code == 401) {
                    container.session.clear()    // пробросится в loggedIn → рабочий экран сменится на вход
                }
                routesFailed = routesFlow.value.isEmpty()
            } finally {
                routesLoading = false
            }
        }
    }

    fun selectRoute(route: Route) {
        // Settings and the flow are updated together; the flows are seeded from settings, so the
        // choice survives a restart.
        container.settings.routeId = route.id
        routeId.value = route.id
        // Сохраняем выбранное направление, если оно есть в новом маршруте; иначе — авто, когда
        // направление единственное, иначе — ничего (пользователь выберет явно).
        val newDirectionId = route.directions.firstOrNull { it.id == directionId.value }?.id
            ?: route.directions.singleOrNull()?.id
            ?: ""
        container.settings.directionId = newDirectionId
        directionId.value = newDirectionId
    }

    fun selectDirection(direction: Direction) {
        container.settings.directionId = direction.id
        directionId.value = direction.id
    }

    // ---------------- статусы трека ----------------

    val tracking: StateFlow<TrackingStatus> = TrackingState.status

    val activeTrack: StateFlow<TrackEntity?> = dao.observeActiveTrack()
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Самый свежий рейс — источник для [counts] и [syncError]. */
    private val latestTrack = dao.observeLatestTrack()
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val counts: StateFlow<PointCounts> = latestTrack
        .map { it?.id }
        .distinctUntilChanged()
        .flatMapLatest { id ->
            if (id == null) flowOf(PointCounts(0, 0)) else dao.observeCounts(id)
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, PointCounts(0, 0))

    /** Сколько точек во всех незавершённых рейсах — "не выгружено" для UI, даже если активного уже нет. */
    val pendingAll: StateFlow<Int> = dao.observePendingAll()
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /** Последняя ошибка выгрузки по самому свежему рейсу. */
    val syncError: StateFlow<String?> = latestTrack
        .map { it?.lastError }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val online: StateFlow<Boolean> = container.network.online

    /** "Старт" уже нажат, но сервис ещё не начал запись. Гасит повторный тап. */
    var launching by mutableStateOf(false)
        private set

    /** Запустить рейс по выбранным маршруту и направлению, затем сервис записи. */
    fun start() {
        val sel = selection.value
        // A missing route or incomplete selection returns before launching is set, so no spinner
        // is left on.
        val route = sel.route ?: return
        if (!sel.complete || launching) return
        launching = true
        viewModelScope.launch {
            container.tracks.startTrack(route, sel.direction)
            launchService()
        }
    }

    /** Возобновить уже начатый рейс: новый рейс не создаётся, только поднимается сервис записи. */
    fun resume() {
        if (launching) return
        launching = true
        viewModelScope.launch { launchService() }
    }

    /** Общий хвост start/resume: поднять foreground-сервис и дождаться факта записи. */
    private suspend fun launchService() {
        try {
            TrackingService.start(appContext)
            // Ждём начала записи, но не дольше 5 секунд, чтобы спиннер не завис.
            withTimeoutOrNull(5_000) {
                tracking.first { it.recording }
            }
        } catch (e: IllegalStateException) {
            // Сервис не удалось запустить (например, из фона) — не падаем.
        } finally {
            // Cleared on success, timeout and IllegalStateException alike; any other exception
            // still propagates after this runs.
            launching = false
        }
    }

    /** Завершить рейс. Если сервис не пишет — завершаем активный рейс в самой БД. */
    fun stop() {
        // While the service records, it finishes the round itself. Otherwise the active round is
        // closed here and the upload is kicked.
        if (tracking.value.recording) {
            TrackingService.stop(appContext)
        } else {
            viewModelScope.launch {
                container.tracks.finishActive(true)
                SyncScheduler.kickNow(appContext)
            }
        }
    }

    // ---------------- батарея ----------------

    var batteryIntroShown by mutableStateOf(container.settings.batteryIntroShown)
        private set

    /**
     * Read once at construction and re-read in onResume, because the user may change it in system
     * settings.
     */
    var batteryOptimizationOff by mutableStateOf(PowerSettings.isIgnoringBatteryOptimizations(app))
        private set

    fun markBatteryIntroShown() {
        container.settings.batteryIntroShown = true
        batteryIntroShown = true
    }

    // ---------------- обновление ----------------

    val update: StateFlow<UpdateState> = container.updates.state

    fun downloadUpdate() {
        viewModelScope.launch {
            // Install is attempted only when download reports success.
            if (container.updates.download()) container.updates.install()
        }
    }

    fun installUpdate() = container.updates.install()

    /**
     * Вернулись в приложение — перечитать режим батареи, подтянуть свежий статус выгрузки,
     * обновить каталог и проверить обновления.
     */
    fun onResume() {
        // Runs before the login check, so the value also updates on the login screen.
        batteryOptimizationOff = PowerSettings.isIgnoringBatteryOptimizations(appContext)
        if (!loggedIn.value) return
        SyncScheduler.kickNow(appContext)
        // Каталог подтягиваем, если он пуст или получен не в последнюю минуту.
        val age = System.currentTimeMillis() - container.settings.routesFetchedAt
        // A negative age (the clock moved back since the last fetch) also falls outside the range
        // and triggers a refresh. Examples: age 30 000 skips, age 90 000 refreshes, age -5 000
        // refreshes.
        if (routesFlow.value.isEmpty() || age !in 0L until ROUTES_MIN_REFRESH_MS) refreshRoutes()
        viewModelScope.launch { container.updates.checkIfDue() }
    }

    private companion object {
        // Коды ответа на вход, при которых показываем "неверный код", а не просто ошибку сервера.
        val INVALID_CODE_STATUSES = setOf(400, 401, 403, 404, 422)

        /** Минимальный интервал между автообновлениями каталога в [onResume]. */
        const val ROUTES_MIN_REFRESH_MS = 60_000L
    }
}
