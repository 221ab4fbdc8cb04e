/*
 * Shows the driver's sign-in form for an invite code and sends the code to `vm.login` from either
 * the button or the keyboard's Done key, in both cases only once exactly `INVITE_CODE_LENGTH`
 * digits are entered. The typed code lives only in this composable's saved state. The view model
 * supplies `loginBusy` and `loginError`, which drive disabling, the spinner and the error line.
 */
package tj.bus.driver.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tj.bus.driver.R

/**
 * Caps the input length and gates both login triggers, so a shorter code never reaches `vm.login`.
 */
private const val INVITE_CODE_LENGTH = 6

/**
 * Вход по коду приглашения.
 */
@Composable
fun LoginScreen(vm: MainViewModel) {
    // Черновик цифр переживает смену конфигурации:
    // водитель не набирает код заново.
    var code by rememberSaveable { mutableStateOf("") }

    // Holds a string resource id: `stringResource(it)` resolves it below. Non-null both marks the
    // field as erroneous and shows the message line.
    val error = vm.loginError

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(24.dp))

        Text(
            stringResource(R.string.app_name),
            style = MaterialTheme.typography.titleMedium,
            color = AppColors.brand
        )
        Text(
            stringResource(R.string.login_title),
            style = MaterialTheme.typography.headlineMedium
        )
        Text(
            stringResource(R.string.login_hint),
            style = MaterialTheme.typography.bodyLarge
        )

        // Крупные цифры кода с разрядкой.
        val codeStyle = MaterialTheme.typography.headlineMedium.copy(
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 2.sp
        )

        // The field keeps only digits, then truncates to six, so pasting "12-34 5678" stores
        // "123456". It is disabled while `loginBusy` is set. Done submits only when the length
        // equals six and otherwise does nothing.
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.filter(Char::isDigit).take(INVITE_CODE_LENGTH) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !vm.loginBusy,
            singleLine = true,
            textStyle = codeStyle,
            label = { Text(stringResource(R.string.login_code_label)) },
            isError = error != null,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                autoCorrectEnabled = false,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(onDone = {
                if (code.length == INVITE_CODE_LENGTH) vm.login(code)
            })
        )

        // The message appears only while `error` is non-null.
        error?.let {
            Text(
                stringResource(it),
                style = MaterialTheme.typography.bodyLarge,
                color = AppColors.bad
            )
        }

        // `onClick` does not recheck the length because the button is enabled only at exactly six
        // digits and while not busy. Its fixed height of 80 dp keeps the size the same when the
        // label is swapped for the spinner.
        Button(
            onClick = { vm.login(code) },
            enabled = code.length == INVITE_CODE_LENGTH && !vm.loginBusy,
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp)
        ) {
            // While a login request is in flight, a white spinner replaces the label. The button
            // is disabled at the same time, so the spinner also signals why it cannot be pressed.
            if (vm.loginBusy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(32.dp),
                    strokeWidth = 3.dp,
                    color = Color.White
                )
            } else {
                Text(
                    stringResource(R.string.login_button),
                    fontSize = 26.sp
                )
            }
        }
    }
}
