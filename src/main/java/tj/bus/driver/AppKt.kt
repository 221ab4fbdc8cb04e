@file:JvmName("AppKt")

package tj.bus.driver

import android.content.Context

/** Достаёт общий контейнер из любого места с Context (Activity/Service/Receiver). */
val Context.container: AppContainer
    get() = (applicationContext as App).container
