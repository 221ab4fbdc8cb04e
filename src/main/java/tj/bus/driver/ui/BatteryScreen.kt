/*
 * Renders a scrollable onboarding screen that guides the driver through keeping the app running in
 * the background. BatteryScreen stacks StepCard containers. The first card either confirms the
 * battery optimization exemption or offers a button that calls
 * PowerSettings.requestIgnoreBatteryOptimizations. The second shows the detected vendor's
 * instructions through VendorHint and a button into that vendor's autostart settings. The titleRes
 * and stepsRes extensions map each Vendor to its string resources. The other vendors' cards appear
 * only after the show-all button is tapped, and onDone is wired only to the final button.
 */
package tj.bus.driver.ui

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tj.bus.driver.R
import tj.bus.driver.system.DeviceVendor
import tj.bus.driver.system.PowerSettings
import tj.bus.driver.system.Vendor

/**
 * Onboarding step. Step 1 asks for the battery optimization exemption, step 2
 * shows the detected vendor's autostart steps directly, behind one button that
 * opens the settings screen. The other vendors' steps sit behind a single
 * button.
 */
@Composable
fun BatteryScreen(optimizationOff: Boolean, onDone: () -> Unit) {
    val context = LocalContext.current
    // Remembered with no keys, so detection runs once while the screen stays in composition rather
    // than on every recomposition. The same value drives the inline hint, the settings button and
    // the filter that leaves this vendor out of the full list.
    val vendor = remember { DeviceVendor.detect() }
    // rememberSaveable keeps the expanded list open across configuration changes such as rotation.
    // Nothing on this screen sets it back to false.
    var showAll by rememberSaveable { mutableStateOf(false) }
    // Passed as the format argument into every vendor steps string.
    val appName = stringResource(R.string.app_name)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = stringResource(R.string.battery_title),
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            text = stringResource(R.string.battery_intro),
            style = MaterialTheme.typography.bodyLarge,
        )

        // Step 1 — standard battery optimization exemption.
        StepCard(stringResource(R.string.battery_step1_title), done = optimizationOff) {
            // This screen never re-checks the exemption itself, so after the system dialog closes
            // the card flips to its done text only when the caller recomposes with optimizationOff
            // set to true.
            if (optimizationOff) {
                Text(
                    stringResource(R.string.battery_step1_done),
                    style = MaterialTheme.typography.titleMedium,
                    color = AppColors.good,
                )
            } else {
                Text(stringResource(R.string.battery_step1_text), style = MaterialTheme.typography.bodyLarge)
                // remember(context) keeps the same click lambda across recompositions, building a
                // new one only if the context changes.
                Button(
                    onClick = remember(context) { { PowerSettings.requestIgnoreBatteryOptimizations(context) } },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp),
                ) {
                    Text(stringResource(R.string.battery_step1_button), style = MaterialTheme.typography.titleLarge)
                }
            }
        }

        // Step 2 — this phone's steps, inline.
        StepCard(stringResource(R.string.battery_step2_title), done = false) {
            // Joins manufacturer and model with a space, so MANUFACTURER "Xiaomi" and MODEL "Redmi
            // Note 8" give the argument "Xiaomi Redmi Note 8".
            Text(
                stringResource(R.string.battery_your_phone, "${Build.MANUFACTURER} ${Build.MODEL}"),
                style = MaterialTheme.typography.labelMedium,
            )
            VendorHint(vendor, appName)
            // The detected vendor is passed even when it is OTHER, and PowerSettings decides which
            // settings screen opens.
            OutlinedButton(
                onClick = remember(context) { { PowerSettings.openAutostartSettings(context, vendor) } },
                modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
            ) {
                Text(stringResource(R.string.action_open_settings), style = MaterialTheme.typography.titleMedium)
            }
        }

        // The other vendors' steps, behind one button.
        if (showAll) {
            // The when mappings below have five branches, so this always draws four cards. For
            // example, a detected XIAOMI leaves SAMSUNG, HUAWEI, TRANSSION and OTHER, and a
            // detected OTHER leaves the four named vendors.
            Vendor.entries.filter { it != vendor }.forEach { v ->
                StepCard(stringResource(v.titleRes()), done = false) {
                    Text(stringResource(v.stepsRes(), appName), style = MaterialTheme.typography.bodyLarge)
                }
            }
        } else {
            // Shown only while showAll is false, so the button vanishes once tapped and the cards
            // take its place.
            TextButton(
                onClick = remember { { showAll = true } },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            ) {
                Text(stringResource(R.string.battery_show_all), style = MaterialTheme.typography.titleMedium)
            }
        }

        Button(
            onClick = onDone,
            colors = ButtonDefaults.buttonColors(containerColor = AppColors.go, contentColor = Color.White),
            modifier = Modifier.fillMaxWidth().height(80.dp),
        ) {
            Text(stringResource(R.string.battery_done), style = MaterialTheme.typography.headlineMedium)
        }
    }
}

/** The step heading (only shown for a recognised vendor) plus its steps text. */
@Composable
private fun VendorHint(vendor: Vendor, appName: String) {
    // For OTHER only the generic steps text appears, with no vendor heading above it.
    if (vendor != Vendor.OTHER) {
        Text(stringResource(vendor.titleRes()), style = MaterialTheme.typography.titleMedium)
    }
    Text(stringResource(vendor.stepsRes(), appName), style = MaterialTheme.typography.bodyLarge)
}

/**
 * Step 2 and the vendor cards always pass done = false, so only step 1 can get the AppColors.good
 * border. Clipping comes before the background so the white fill follows the rounded corners.
 */
@Composable
private fun StepCard(title: String, done: Boolean, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(StepShape)
            .background(Color.White)
            .border(2.dp, if (done) AppColors.good else Color.Black, StepShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        content()
    }
}

/**
 * The when has no else branch, so adding a Vendor entry stops compilation until both this mapping
 * and stepsRes give it a resource.
 */
private fun Vendor.titleRes(): Int = when (this) {
    Vendor.XIAOMI -> R.string.vendor_xiaomi_title
    Vendor.SAMSUNG -> R.string.vendor_samsung_title
    Vendor.HUAWEI -> R.string.vendor_huawei_title
    Vendor.TRANSSION -> R.string.vendor_transsion_title
    Vendor.OTHER -> R.string.vendor_other_title
}

private fun Vendor.stepsRes(): Int = when (this) {
    Vendor.XIAOMI -> R.string.vendor_xiaomi_steps
    Vendor.SAMSUNG -> R.string.vendor_samsung_steps
    Vendor.HUAWEI -> R.string.vendor_huawei_steps
    Vendor.TRANSSION -> R.string.vendor_transsion_steps
    Vendor.OTHER -> R.string.vendor_other_steps
}

/**
 * Shared by the clip and the border so the outline traces the same corners as the clipped fill.
 */
private val StepShape = RoundedCornerShape(16.dp)
