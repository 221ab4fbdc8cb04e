/*
 * Shows a full-height list of routes as large buttons and marks the one whose id equals selectedId
 * with a check mark. Taps are only reported upward: a route tap calls onPick and the bottom button
 * calls onDismiss, so the caller holds the selection and decides when to close.
 */
package tj.bus.driver.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tj.bus.driver.R
import tj.bus.driver.data.api.Route

@Composable
fun RoutePickerContent(
    routes: List<Route>,
    selectedId: String,
    onPick: (Route) -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        Modifier
            .safeDrawingPadding()
            .padding(16.dp)
    ) {
        Text(
            stringResource(R.string.route_choose),
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(12.dp))
        // Weight 1 gives the list whatever height the title and close button leave, so the close
        // button stays on screen and long lists scroll instead.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Keys are route ids, so ids must be unique in routes, because LazyColumn rejects a
            // repeated key; an empty list shows no buttons.
            items(routes, key = { it.id }) { r ->
                val selected = r.id == selectedId
                OutlinedButton(
                    onClick = { onPick(r) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .heightIn(min = 64.dp),
                ) {
                    // If no route id equals selectedId, no row gets the check mark.
                    Text(
                        if (selected) "${r.name} ✓" else r.name,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(
            onClick = onDismiss,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp),
        ) {
            Text(stringResource(R.string.action_close), fontSize = 30.sp, textAlign = TextAlign.Center)
        }
    }
}
