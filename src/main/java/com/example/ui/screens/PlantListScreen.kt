package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.viewmodel.WaterMeterViewModel

/**
 * Plants and their water meters: filter by plant, search, pick a meter, scan a QR code, sync.
 */
@Composable
fun PlantListScreen(
    viewModel: WaterMeterViewModel,
    onOpenSettings: () -> Unit,
    onInitiateRegistration: () -> Unit,
    onViewDeviceDetails: () -> Unit
) {
    val session by viewModel.userSession.collectAsState()
    val plants by viewModel.plants.collectAsState()
    val devices by viewModel.filteredDevices.collectAsState()
    val plantFilter by viewModel.selectedPlantFilter.collectAsState()
    val searchQuery by viewModel.searchQuery.collectAsState()
    val pendingCount by viewModel.pendingCount.collectAsState()
    val syncMessage by viewModel.syncMessage.collectAsState()

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Plants & Meters", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text("Signed in as ${session?.username ?: ""}", style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = { viewModel.refreshPlantsAndDevices() }, modifier = Modifier.testTag("refresh_button")) {
                Icon(Icons.Default.Refresh, contentDescription = "Refresh")
            }
            IconButton(onClick = onOpenSettings, modifier = Modifier.testTag("open_settings_button")) {
                Icon(Icons.Default.Settings, contentDescription = "Backend Settings")
            }
            TextButton(onClick = { viewModel.logout() }, modifier = Modifier.testTag("logout_button")) {
                Text("Log out")
            }
        }

        syncMessage?.let { message ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(message, color = MaterialTheme.colorScheme.primary, modifier = Modifier.weight(1f).testTag("sync_message"))
                TextButton(onClick = { viewModel.clearSyncMessage() }, modifier = Modifier.testTag("dismiss_message_button")) {
                    Text("OK")
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Pending readings: $pendingCount", modifier = Modifier.weight(1f).testTag("pending_count"))
            TextButton(onClick = { viewModel.syncPendingNow() }, modifier = Modifier.testTag("sync_button")) {
                Text("Sync now")
            }
        }

        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            FilterChip(
                selected = plantFilter == "ALL",
                onClick = { viewModel.setPlantFilter("ALL") },
                label = { Text("ALL") },
                modifier = Modifier.testTag("plant_filter_ALL")
            )
            plants.forEach { plant ->
                FilterChip(
                    selected = plantFilter == plant.plantId,
                    onClick = { viewModel.setPlantFilter(plant.plantId) },
                    label = { Text("${plant.plantName} (${plant.deviceCount})") },
                    modifier = Modifier.testTag("plant_filter_${plant.plantId}")
                )
            }
        }

        OutlinedTextField(
            value = searchQuery,
            onValueChange = { viewModel.setSearchQuery(it) },
            modifier = Modifier.fillMaxWidth().testTag("search_input"),
            label = { Text("Search HWID, serial, location, model") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )

        Button(
            onClick = onInitiateRegistration,
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).testTag("scan_qr_button")
        ) {
            Text("Scan QR")
        }

        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.testTag("device_list")) {
            items(devices, key = { it.deviceId }) { device ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("device_${device.hwid}")
                        .clickable {
                            viewModel.selectDevice(device)
                            onViewDeviceDetails()
                        }
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(device.hwid, fontWeight = FontWeight.Bold)
                        Text("${device.serialNumber} • ${device.meterModel}", style = MaterialTheme.typography.bodySmall)
                        Text(device.locationTag, style = MaterialTheme.typography.bodySmall)
                        Row {
                            Text("Last: ${device.lastReading} ${viewModel.shownUnit(device.unit)}", modifier = Modifier.weight(1f))
                            Text(device.status, color = MaterialTheme.colorScheme.primary)
                        }
                    }
                }
            }
        }
    }
}
