package tj.bus.driver

import org.robolectric.RobolectricTestRunner
import stubs.KeyStoreStub

/** Robolectric with the keystore stand-in in place before the first App is created. */
class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        KeyStoreStub.install()
    }
}
