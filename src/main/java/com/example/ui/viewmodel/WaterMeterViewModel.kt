/*
 * Holds the screen state for a water-meter reading app and turns repository flows into StateFlows
 * for the UI. Device selection by list tap or QR lookup is the starting point: selectDevice fills
 * _selectedDevice and pre-fills the reading text, and the scan-limit check, image processing and
 * submission then read that shared device. processCapturedImage tries a cloud OCR client first and
 * falls back to MeterOcrAnalyzer, and both feed one result handler that fills the reading text.
 * submitReading compares the final text with the OCR-filled text to tag the reading as OCR or
 * MANUAL before the repository stores it.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.DeviceEntity
import com.example.data.local.PlantEntity
import com.example.data.local.ReadingEntity
import com.example.data.local.UserSessionEntity
import com.example.data.repository.WaterMeterRepository
import com.example.util.MeterOcrAnalyzer
import com.example.util.OcrResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class WaterMeterViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * A new repository is built from the application context for each ViewModel, and every flow
     * below derives from it.
     */
    val repository = WaterMeterRepository(application)

    // --- Authentication State ---
    val userSession: StateFlow<UserSessionEntity?> = repository.userSession
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * WhileSubscribed(5000) keeps the upstream collection alive for five seconds after the last
     * collector leaves, so a configuration change does not restart it; the UI sees 0 until the
     * first emission.
     */
    val pendingCount: StateFlow<Int> = repository.pendingCount
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * login moves this from Idle to Loading and then to Success or Error, and logout resets it to
     * Idle.
     */
    private val _loginState = MutableStateFlow<LoginUiState>(LoginUiState.Idle)
    val loginState = _loginState.asStateFlow()

    // --- Plants & Devices Inventory ---
    val plants: StateFlow<List<PlantEntity>> = repository.plants
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allDevices: StateFlow<List<DeviceEntity>> = repository.devices
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // --- Active History & Readings ---
    val allReadings: StateFlow<List<ReadingEntity>> = repository.allReadings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // --- Filtering / Search State ---
    private val _selectedPlantFilter = MutableStateFlow<String>("ALL")
    /**
     * "ALL" means no plant filter; any other value is compared exactly with each device's plantId.
     */
    val selectedPlantFilter = _selectedPlantFilter.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery = _searchQuery.asStateFlow()

    /**
     * combine reruns the filter whenever the device list, the plant filter or the query changes.
     * For example, filter "P1" with query "ab" keeps a device whose plantId is "P1" and whose
     * serial is "XAB1", because the match ignores case.
     */
    val filteredDevices: StateFlow<List<DeviceEntity>> = combine(
        allDevices,
        _selectedPlantFilter,
        _searchQuery
    ) { devices, plantFilter, query ->
        devices.filter { device ->
            val matchesPlant = plantFilter == "ALL" || device.plantId == plantFilter
            // A blank query, either empty or whitespace only, matches every device; otherwise a
            // substring of any of the four fields is enough.
            val matchesSearch = query.isBlank() ||
                    device.hwid.contains(query, ignoreCase = true) ||
                    device.serialNumber.contains(query, ignoreCase = true) ||
                    device.locationTag.contains(query, ignoreCase = true) ||
                    device.meterModel.contains(query, ignoreCase = true)
            matchesPlant && matchesSearch
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // --- Selected Meter Details State ---
    private val _selectedDevice = MutableStateFlow<DeviceEntity?>(null)
    /**
     * The scan-limit check, the OCR unit conversion and submitReading all read the device held
     * here.
     */
    val selectedDevice = _selectedDevice.asStateFlow()

    private val _scannedHwid = MutableStateFlow<String?>(null)
    val scannedHwid = _scannedHwid.asStateFlow()

    private val _scanErrorMessage = MutableStateFlow<String?>(null)
    val scanErrorMessage = _scanErrorMessage.asStateFlow()

    // --- Camera & OCR Processor State ---
    private val _capturedBitmap = MutableStateFlow<Bitmap?>(null)
    val capturedBitmap = _capturedBitmap.asStateFlow()

    private val _capturedPhotoPath = MutableStateFlow<String?>(null)
    val capturedPhotoPath = _capturedPhotoPath.asStateFlow()

    /**
     * Holds the text that OCR placed in the field; submitReading compares it with the current text
     * to decide the submit method.
     */
    private val _initialOcrInputText = MutableStateFlow<String?>(null)
    val initialOcrInputText = _initialOcrInputText.asStateFlow()

    private val _ocrResult = MutableStateFlow<OcrResult?>(null)
    val ocrResult = _ocrResult.asStateFlow()

    private val _isOcrProcessing = MutableStateFlow(false)
    val isOcrProcessing = _isOcrProcessing.asStateFlow()

    private val _isRefreshingDevice = MutableStateFlow(false)
    val isRefreshingDevice = _isRefreshingDevice.asStateFlow()

    private val _ocrDebugLog = MutableStateFlow<String>("")
    val ocrDebugLog = _ocrDebugLog.asStateFlow()

    // Editing field
    private val _inputReadingText = MutableStateFlow("")
    val inputReadingText = _inputReadingText.asStateFlow()

    private val _isManualEntryMode = MutableStateFlow(false)
    val isManualEntryMode = _isManualEntryMode.asStateFlow()

    private val _syncMessage = MutableStateFlow<String?>(null)
    val syncMessage = _syncMessage.asStateFlow()

    init {
        // Refresh master inventories when the view model is created
        viewModelScope.launch {
            // The fetch result is ignored here, unlike in refreshPlantsAndDevices, which reports
            // success or failure.
            repository.fetchPlantsAndDevicesFromApi()
        }
    }

    // --- Login / Logout Actions ---
    fun login(username: String, password: String) {
        viewModelScope.launch {
            _loginState.value = LoginUiState.Loading
            val result = repository.login(username, password)
            result.onSuccess {
                _loginState.value = LoginUiState.Success(it.username)
            }.onFailure {
                // Falls back to a fixed message when the exception carries no localized message.
                _loginState.value = LoginUiState.Error(it.localizedMessage ?: "Login failed")
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            repository.logout()
            _loginState.value = LoginUiState.Idle
            // Clearing the device keeps a later user from acting on the previous user's selection.
            _selectedDevice.value = null
        }
    }

    // --- Filtering / Search Actions ---
    fun setPlantFilter(plantId: String) {
        _selectedPlantFilter.value = plantId
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    // --- Scanning / Selection Logic ---
    fun selectDevice(device: DeviceEntity) {
        _selectedDevice.value = device
        
        // Auto-fill the last reading value as default entry text
        val doubleValue = device.lastReading
        val readingStr = if (doubleValue % 1.0 == 0.0) {
            doubleValue.toLong().toString()
        } else {
            "%.3f".format(java.util.Locale.US, doubleValue).trimEnd('0').trimEnd('.')
        }
        _inputReadingText.value = readingStr
        // Clears the capture and OCR state so a photo or OCR result from a previous device is not
        // submitted with this one.
        _initialOcrInputText.value = null
        _ocrResult.value = null
        _capturedBitmap.value = null
        _capturedPhotoPath.value = null
        _isManualEntryMode.value = false

        // Reload the device details from the repository
        viewModelScope.launch {
            // The passed device is shown at once, and a fresh copy from the repository replaces it
            // when the lookup finishes.
            val freshDevice = repository.getDeviceByHwid(device.hwid)
            if (freshDevice != null) {
                _selectedDevice.value = freshDevice
                
                // Update text field only if it is blank or still holds the old value
                val doubleVal = freshDevice.lastReading
                val updatedReadingStr = if (doubleVal % 1.0 == 0.0) {
                    doubleVal.toLong().toString()
                } else {
                    "%.3f".format(java.util.Locale.US, doubleVal).trimEnd('0').trimEnd('.')
                }
                // Overwrites only when the user has not edited the field meanwhile; if readingStr
                // was "1250" and the user typed "1260", the typed value stays.
                if (_inputReadingText.value.isBlank() || _inputReadingText.value == readingStr) {
                    _inputReadingText.value = updatedReadingStr
                }
            }
        }
    }

    /**
     * With no device selected the action is allowed without a check; otherwise both callbacks run
     * later, inside a viewModelScope coroutine.
     */
    fun checkOcrScanLimit(onAllowed: () -> Unit, onLimitExceeded: (String) -> Unit) {
        val dev = _selectedDevice.value ?: run {
            onAllowed()
            return
        }
        viewModelScope.launch {
            _isRefreshingDevice.value = true
            val freshDevice = repository.getDeviceByHwid(dev.hwid)
            // If the lookup returns null, the stale selected device is checked instead.
            val deviceToCheck = freshDevice ?: dev
            _selectedDevice.value = deviceToCheck
            _isRefreshingDevice.value = false

            val max = deviceToCheck.maxScanLimit
            val current = deviceToCheck.currentScanCount
            // A max of zero or less means unlimited; with max 3 and current 3 the scan is refused.
            if (max > 0 && current >= max) {
                onLimitExceeded("Scan limit is over! Max allowed scans: $max (Current scan count: $current)")
            } else {
                onAllowed()
            }
        }
    }

    fun incrementDeviceScanCount() {
        val dev = _selectedDevice.value ?: return
        val current = dev.currentScanCount
        // A count of zero or a negative count restarts at 1.
        val newCount = if (current <= 0) 1 else current + 1
        val updated = dev.copy(currentScanCount = newCount)
        // The in-memory device updates first, and the repository write runs afterward in a
        // coroutine.
        _selectedDevice.value = updated
        viewModelScope.launch {
            repository.updateDeviceScanCount(dev.deviceId, dev.hwid, newCount)
        }
    }

    fun onQrCodeScanned(hwid: String) {
        viewModelScope.launch {
            // The raw value is published for the UI, but the lookup and error message use the
            // trimmed HWID.
            _scannedHwid.value = hwid
            _scanErrorMessage.value = null
            
            val cleanHwid = hwid.trim()
            val device = repository.getDeviceByHwid(cleanHwid)
            if (device != null) {
                // selectDevice starts its own coroutine to refresh the device, so this call
                // returns before that refresh completes.
                selectDevice(device)
            } else {
                _scanErrorMessage.value = "Device with HWID '$cleanHwid' not found in database."
            }
        }
    }

    fun clearScanError() {
        _scanErrorMessage.value = null
        _scannedHwid.value = null
    }

    /**
     * Only the selection and scan state are cleared; the reading text and OCR state stay as they
     * were.
     */
    fun resetScanState() {
        _selectedDevice.value = null
        _scannedHwid.value = null
        _scanErrorMessage.value = null
    }

    // --- Real Cloud OpenAI Vision / Local OCR Pipeline ---
    fun processCapturedImage(bitmap: Bitmap) {
        viewModelScope.launch {
            // The bitmap is published before processing so the UI can show it while OCR runs.
            _capturedBitmap.value = bitmap
            _isOcrProcessing.value = true
            _ocrDebugLog.value = "Calling OpenAI gpt-4o-mini Vision API..."
            
            // Save the captured image to cache and keep its path
            val photoFile = com.example.util.BitmapUtils.saveBitmapToCache(getApplication(), bitmap, "ocr_meter_")
            // If saving fails the path is null, and submitReading then passes a null photo path.
            _capturedPhotoPath.value = photoFile?.absolutePath

            // Prepare handler for result (shared by OpenAI & ML Kit)
            val handleResult: (OcrResult, String) -> Unit = { result, sourceEngine ->
                _isOcrProcessing.value = false
                val dev = _selectedDevice.value

                // Build debug log entry
                val logDetail = buildString {
                    // Confidence is stored as a fraction and shown as a whole percent, so 0.873
                    // prints as 87%.
                    appendLine("ENGINE: $sourceEngine")
                    appendLine("FORMATTED: ${result.formattedReading}")
                    appendLine("NUMBER: ${result.extractedNumber ?: "null"}")
                    appendLine("CONFIDENCE: ${(result.confidenceScore * 100).toInt()}%")
                    appendLine("NOTES: ${result.notes}")
                    appendLine("")
                    appendLine("RAW RESPONSE / JSON:")
                    append(result.rawText)
                }
                _ocrDebugLog.value = logDetail
                android.util.Log.d("METER_OCR_DEBUG", logDetail)

                _ocrResult.value = result
                
                // Parse formatted reading string or extract number
                val parsedNum = result.formattedReading.toDoubleOrNull() ?: result.extractedNumber
                if (parsedNum != null) {
                    // formattedReading is parsed first and extractedNumber is the fallback; unit
                    // conversion applies only when a device is selected.
                    val finalValue = if (dev != null) {
                        repository.convertReadingToLitersIfNeeded(dev, parsedNum)
                    } else {
                        parsedNum
                    }
                    
                    // Preserve OCR formatting if it seems clean, but convert value if needed
                    val finalTextStr = if (result.formattedReading.isNotBlank() && result.formattedReading.all { it.isDigit() || it == '.' }) {
                        // The OCR string is kept verbatim only when conversion left the value
                        // unchanged and it has no dot, so "00123" keeps its leading zeros, while
                        // "12.50" or a converted value is reformatted.
                        if (finalValue == parsedNum && !result.formattedReading.contains(".")) {
                            result.formattedReading
                        } else {
                            // Whole values use "%.0f" with no decimal part; for example, 45.0
                            // gives "45", while 45.25 gives "45.25" after trimming.
                            if (finalValue % 1.0 == 0.0) {
                                "%.0f".format(java.util.Locale.US, finalValue)
                            } else {
                                "%.3f".format(java.util.Locale.US, finalValue).trimEnd('0').trimEnd('.')
                            }
                        }
                    } else {
                        // Fallback to value format
                        if (finalValue % 1.0 == 0.0) {
                            "%.0f".format(java.util.Locale.US, finalValue)
                        } else {
                            "%.3f".format(java.util.Locale.US, finalValue).trimEnd('0').trimEnd('.')
                        }
                    }
                    
                    // Both fields get the same string, so the reading counts as OCR unless the
                    // user edits it before submitting.
                    _inputReadingText.value = finalTextStr
                    _initialOcrInputText.value = finalTextStr
                } else {
                    // Reading empty, allow manual entry
                    _inputReadingText.value = ""
                    // A null initial text makes submitReading tag the reading as MANUAL.
                    _initialOcrInputText.value = null
                }
            }

            // 1. First, call real cloud OpenAI Vision API
            val apiResult = com.example.util.OpenAiOcrClient.analyzeMeterImage(bitmap)
            
            // Because && binds tighter than ||, the cloud result is accepted when it has a number,
            // or when formattedReading is nonblank and not "0.0". For example, a null number with
            // "0.0" goes to the fallback.
            if (apiResult != null && (apiResult.extractedNumber != null || apiResult.formattedReading.isNotBlank() && apiResult.formattedReading != "0.0")) {
                // Successful cloud AI reading
                handleResult(apiResult, "OpenAI gpt-4o-mini Vision API")
            } else {
                // OpenAI returned null or an unreadable result
                val apiErrorDetails = apiResult?.rawText ?: "null"
                // This log is replaced once handleResult runs for the fallback result.
                _ocrDebugLog.value = "OpenAI returned null/unreadable. Falling back to ML Kit OCR...\n\nOpenAI Response:\n$apiErrorDetails"
                
                // Fallback to local, offline ML Kit OCR
                MeterOcrAnalyzer.processBitmap(bitmap) { mlKitResult ->
                    handleResult(mlKitResult, "Local ML Kit OCR (Fallback)")
                }
            }
        }
    }

    /**
     * Clears the capture and OCR state so the entry counts as MANUAL, and pre-fills the previous
     * reading in the same format as selectDevice.
     */
    fun openDirectManualReading() {
        _capturedBitmap.value = null
        _capturedPhotoPath.value = null
        _ocrResult.value = null
        _initialOcrInputText.value = null
        val dev = _selectedDevice.value
        if (dev != null) {
            val doubleVal = dev.lastReading
            val prevReadingStr = if (doubleVal % 1.0 == 0.0) {
                doubleVal.toLong().toString()
            } else {
                "%.3f".format(java.util.Locale.US, doubleVal).trimEnd('0').trimEnd('.')
            }
            _inputReadingText.value = prevReadingStr
        } else {
            _inputReadingText.value = ""
        }
    }

    fun setManualReadingText(text: String) {
        // Allow only digits and at most one decimal point
        val cleanInput = text.replace(",", ".")
        // Commas become dots and all other non-digit characters are dropped, so "12,5a" becomes
        // "12.5".
        val filtered = cleanInput.filter { char ->
            char.isDigit() || char == '.'
        }

        // Prevent multiple decimal points
        val dotCount = filtered.count { it == '.' }
        // Input with two or more dots is rejected as a whole, so "1.2.3" leaves the field
        // unchanged.
        if (dotCount <= 1) {
            _inputReadingText.value = filtered
        }
        // A second dot keeps the previous valid text
    }

    fun submitReading(onComplete: (Boolean) -> Unit) {
        // The callback is invoked and its Unit result is returned, so no submission happens
        // without a device.
        val dev = _selectedDevice.value ?: return onComplete(false)
        // Text such as "" or "." does not parse to a number and is reported as an invalid format.
        val numReading = _inputReadingText.value.toDoubleOrNull()
        if (numReading == null) {
            _syncMessage.value = "Invalid reading format"
            onComplete(false)
            return
        }

        // Calculate final submit method
        val ocrTextCompare = _initialOcrInputText.value?.trim()
        val currentText = _inputReadingText.value.trim()
        // OCR applies only when an OCR result exists and the trimmed text equals the OCR-filled
        // text. For example, OCR "1250" edited to "1251" becomes MANUAL.
        val submitMethod = if (_ocrResult.value != null) {
            if (ocrTextCompare != null && ocrTextCompare.isNotBlank() && ocrTextCompare == currentText) {
                "OCR"
            } else {
                "MANUAL"
            }
        } else {
            "MANUAL" // Typed readings without scan
        }

        // dev and the photo path are read before or at launch, so the reading goes to the device
        // that was selected when the call was made.
        viewModelScope.launch {
            val result = repository.submitReading(
                dev,
                numReading,
                submitMethod,
                _capturedPhotoPath.value
            )
            // Any syncStatus other than "SYNCED" is reported as saved locally with sync pending.
            result.onSuccess { entity ->
                val syncStatusMsg = if (entity.syncStatus == "SYNCED") {
                    "and synced online!"
                } else {
                    "(saved locally, sync pending)"
                }
                _syncMessage.value = "Reading submitted $syncStatusMsg"
                // Refresh the selected device to show the new reading
                val updated = repository.getDeviceByHwid(dev.hwid)
                if (updated != null) {
                    _selectedDevice.value = updated
                }
                onComplete(true)
            }.onFailure {
                _syncMessage.value = it.localizedMessage ?: "Submission failed"
                onComplete(false)
            }
        }
    }

    fun syncPendingNow() {
        viewModelScope.launch {
            _syncMessage.value = "Syncing pending offline readings..."
            // The pair holds the uploaded and remaining counts; two zeros mean nothing was
            // pending.
            val (succ, fail) = repository.syncPendingReadings()
            if (succ == 0 && fail == 0) {
                _syncMessage.value = "All readings are already up to date."
            } else {
                _syncMessage.value = "Sync completed: $succ uploaded, $fail remaining."
            }
        }
    }

    fun clearSyncMessage() {
        _syncMessage.value = null
    }

    fun updateServerUrl(url: String) {
        viewModelScope.launch {
            repository.updateServerUrl(url)
            // The message is set only after the repository update returns.
            _syncMessage.value = "Server URL updated to $url"
        }
    }

    fun refreshPlantsAndDevices() {
        viewModelScope.launch {
            _syncMessage.value = "Fetching plants & devices from server..."
            val result = repository.fetchPlantsAndDevicesFromApi()
            // On failure the flows keep whatever the repository had cached before.
            if (result.isSuccess) {
                _syncMessage.value = "Plants & devices list updated successfully."
            } else {
                _syncMessage.value = "Server fetch failed: using local cache."
            }
        }
    }
}
