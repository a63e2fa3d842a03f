/*
 * Shows a dialog where the user edits the backend server URL, seeded from the current session, and
 * saves it through the view model. The text field keeps its own local state. Nothing reaches the
 * view model until Save is tapped, and both Cancel and dismissing drop the edit.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.viewmodel.WaterMeterViewModel

/**
 * Settings modal for dynamic Backend URL configuration.
 */
@Composable
fun SettingsModal(
    viewModel: WaterMeterViewModel,
    onDismiss: () -> Unit
) {
    // Collected as state so the dialog reads the session held by the view model; a null session is
    // allowed.
    val session by viewModel.userSession.collectAsState()
    // remember has no key, so the field is seeded once when the dialog first composes and later
    // session changes do not overwrite what the user typed. A null session or a null serverUrl
    // falls back to the built-in default.
    var currentUrl by remember { mutableStateOf(session?.serverUrl ?: "https://api.watermeter.example.com/") }

    // Save calls updateServerUrl before onDismiss, so the new URL is handed over before the dialog
    // closes. The text is passed exactly as typed, with no trimming or checking in this code.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Backend Settings", fontWeight = FontWeight.Bold) },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "Configure backend server URL for Jwt Auth, Plant fetching, and Reading submission:",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.height(16.dp))

                // The test tags on this field and on the Save button let UI tests find and drive
                // them.
                OutlinedTextField(
                    value = currentUrl,
                    onValueChange = { currentUrl = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("server_url_input"),
                    label = { Text("Backend URL") },
                    leadingIcon = { Icon(Icons.Default.Settings, contentDescription = null) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )

                Spacer(modifier = Modifier.height(12.dp))
                // This note only informs the user; the dialog does not change offline storage or
                // syncing.
                Text(
                    text = "Note: In offline mode, readings are stored locally in Room DB and auto-synced when connected.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    viewModel.updateServerUrl(currentUrl)
                    onDismiss()
                },
                modifier = Modifier.testTag("save_server_url_button")
            ) {
                Text("Save")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        }
    )
}
