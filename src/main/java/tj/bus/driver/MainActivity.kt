package tj.bus.driver

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Явно задаём системным панелям прозрачный фон, чтобы контент размещался до верхнего и нижнего краёв экрана
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        // Edge-to-edge is applied before super.onCreate and setContent, so the bars are already
        // transparent when content is attached.
        super.onCreate(savedInstanceState)
        setContent {
            AppRoot()
        }
    }

}
