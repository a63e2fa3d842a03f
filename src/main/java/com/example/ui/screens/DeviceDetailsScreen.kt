package com.example.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.viewmodel.WaterMeterViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The unit a meter's stored readings are in: m3 meters keep litres, named "Ltr". */
fun WaterMeterViewModel.shownUnit(unit: String) = if (repository.isM3Unit(unit)) "Ltr" else unit

/**
 * One meter: its details, scan count and readings; read it by camera or by hand.
 */
@Composable
fun DeviceDetailsScreen(
    viewModel: WaterMeterViewModel,
    onBack: () -> Unit,
    onInitiateOcr: () -> Unit,
    onInitiateManual: () -> Unit
) {
    val device by viewModel.selectedDevice.collectAsState()
    val isRefreshing by viewModel.isRefreshingDevice.collectAsState()
    val allReadings by viewModel.allReadings.collectAsState()
    val context = LocalContext.current

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        ScreenHeader("Meter Details", onBack)
        if (isRefreshing) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().testTag("refresh_progress"))
        }
        val dev = device ?: run {
            Text("No meter selected")
            return@Column
        }
        Text("HWID: ${dev.hwid}", fontWeight = FontWeight.Bold, modifier = Modifier.testTag("device_hwid"))
        Text("Serial: ${dev.serialNumber}")
        Text("Model: ${dev.meterModel}")
        Text("Type: ${dev.meterType}")
        Text("Location: ${dev.locationTag}")
        val unit = viewModel.shownUnit(dev.unit)
        Text("Last reading: ${dev.lastReading} $unit (${dev.lastReadingDate})", modifier = Modifier.testTag("device_last_reading"))
        Text("Status: ${dev.status}")
        Text("Scans: ${dev.currentScanCount} / ${dev.maxScanLimit}", modifier = Modifier.testTag("device_scan_count"))

        Button(
            onClick = {
                viewModel.checkOcrScanLimit(
                    onAllowed = onInitiateOcr,
                    onLimitExceeded = { errMsg -> Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show() }
                )
            },
            modifier = Modifier.fillMaxWidth().testTag("scan_meter_button")
        ) {
            Text("Scan meter")
        }
        OutlinedButton(
            onClick = {
                viewModel.openDirectManualReading()
                onInitiateManual()
            },
            modifier = Modifier.fillMaxWidth().testTag("manual_entry_button")
        ) {
            Text("Enter manually")
        }

        Text("Readings", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(allReadings.filter { it.deviceId == dev.deviceId }, key = { it.id }) { reading ->
                Card(modifier = Modifier.fillMaxWidth().testTag("reading_${reading.id}")) {
                    Column(modifier = Modifier.padding(8.dp)) {
                        Text("${reading.newReading} $unit • ${reading.readingMethod}")
                        Text("${dateFormat.format(Date(reading.timestamp))} • ${reading.syncStatus}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
