@file:JvmName("MainActivityKt")

package tj.bus.driver

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import tj.bus.driver.ui.BatteryScreen
import tj.bus.driver.ui.LoginScreen
import tj.bus.driver.ui.MainScreen
import tj.bus.driver.ui.MainViewModel

@Composable
internal fun AppRoot(vm: MainViewModel = viewModel()) {
    val loggedIn by vm.loggedIn.collectAsStateWithLifecycle()
    // This is saved across configuration changes and process recreation, so the battery screen
    // stays open after rotation.
    var batteryOpen by rememberSaveable { mutableStateOf(false) }

    // При каждом возврате экрана на передний план сообщаем об этом модели.
    LifecycleResumeEffect(Unit) {
        vm.onResume()
        // There is nothing to undo when the screen pauses; only the resume call matters.
        onPauseOrDispose { }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Login takes priority. Otherwise the battery screen shows until its intro is marked
        // shown, or whenever settings reopen it.
        when {
            !loggedIn -> LoginScreen(vm)
            !batteryOpen && vm.batteryIntroShown -> MainScreen(
                vm = vm,
                onOpenBattery = { batteryOpen = true },
            )
            else -> {
                // Назад на экране оптимизации закрывает его, а не выходит из приложения
                val close = { vm.markBatteryIntroShown(); batteryOpen = false }
                BackHandler(onBack = close)
                BatteryScreen(
                    optimizationOff = vm.batteryOptimizationOff,
                    onDone = close,
                )
            }
        }
    }
}
