/*
 * Hosts the app's Compose UI in an edge-to-edge window with transparent system bars and picks one
 * of three screens from view-model state. Login shows while signed out. The battery screen shows
 * on first sign-in, until its intro is marked shown, or when opened from the main screen.
 * Otherwise the main screen shows.
 */
package tj.bus.driver

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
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

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Явно задаём системным панелям прозрачный фон, чтобы контент размещался до верхнего и нижнего краёв экрана
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        setContent {
            AppRoot()
        }
    }

}

@Composable
internal fun AppRoot(vm: MainViewModel = viewModel()) {
    val loggedIn by vm.loggedIn.collectAsStateWithLifecycle()
    // rememberSaveable keeps the open battery screen open across configuration changes and
    // saved-state restoration.
    var batteryOpen by rememberSaveable { mutableStateOf(false) }

    // При каждом возврате экрана на передний план сообщаем об этом модели.
    LifecycleResumeEffect(Unit) {
        vm.onResume()
        // LifecycleResumeEffect requires an onPauseOrDispose block, and nothing needs undoing on
        // pause, so it stays empty.
        onPauseOrDispose { }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        when {
            !loggedIn -> LoginScreen(vm)
            // Example: signed in with batteryIntroShown false, the else branch shows
            // BatteryScreen. After close runs, batteryIntroShown is true and batteryOpen is false,
            // so this branch shows MainScreen.
            !batteryOpen && vm.batteryIntroShown -> MainScreen(
                vm = vm,
                onOpenBattery = { batteryOpen = true },
            )
            else -> {
                // Назад на экране оптимизации закрывает его, а не выходит из приложения
                val close = { vm.markBatteryIntroShown(); batteryOpen = false }
                // This handler exists only while this branch is composed, so Back is intercepted
                // only on the battery screen.
                BackHandler(onBack = close)
                BatteryScreen(
                    optimizationOff = vm.batteryOptimizationOff,
                    onDone = close,
                )
            }
        }
    }
}
