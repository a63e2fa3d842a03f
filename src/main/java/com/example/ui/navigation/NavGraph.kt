/*
 * Builds the app's screen flow as a Compose navigation graph in which every screen gets the same
 * WaterMeterViewModel, so the session and scan state live in that view model and no route carries
 * arguments. The start screen depends on whether a session exists. Login leads to the plant list,
 * and a registration goes through QR scanning and device details, then to reading confirmation
 * either directly or through OCR. Screen callbacks do all navigation, and their popUpTo rules keep
 * the back stack short. A settings flag held outside the graph lets the login and plant list
 * screens raise a modal over the current screen.
 */
package com.example.ui.navigation

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavHostController
import com.example.ui.screens.ConfirmReadingScreen
import com.example.ui.screens.DeviceDetailsScreen
import com.example.ui.screens.LoginScreen
import com.example.ui.screens.MeterOcrScreen
import com.example.ui.screens.PlantListScreen
import com.example.ui.screens.QrScannerScreen
import com.example.ui.screens.SettingsModal
import com.example.ui.viewmodel.WaterMeterViewModel

@Composable
fun WaterMeterNavGraph(
    viewModel: WaterMeterViewModel,
    navController: NavHostController = rememberNavController()
) {
    // Collected as Compose state, so any emission from userSession recomposes this function and
    // recomputes the start destination.
    val session by viewModel.userSession.collectAsState()
    var showSettingsModal by remember { mutableStateOf(false) }
    // Read here in composable scope because the callbacks run outside composition, where
    // LocalContext cannot be read; the toast in the confirm screen uses it.
    val context = LocalContext.current

    // A non-null session skips login and opens the plant list directly.
    val startDestination = if (session != null) NavRoutes.PLANT_LIST else NavRoutes.LOGIN

    NavHost(
        navController = navController,
        startDestination = startDestination
    ) {
        composable(NavRoutes.LOGIN) {
            LoginScreen(
                viewModel = viewModel,
                onLoginSuccess = {
                    navController.navigate(NavRoutes.PLANT_LIST) {
                        // Removing login inclusively means pressing back on the plant list leaves
                        // the graph instead of returning to the login form.
                        popUpTo(NavRoutes.LOGIN) { inclusive = true }
                    }
                },
                onOpenSettings = { showSettingsModal = true }
            )
        }

        composable(NavRoutes.PLANT_LIST) {
            // Registration clears the view model's scan state before opening the scanner, so the
            // scanner does not start from an earlier scan's result.
            PlantListScreen(
                viewModel = viewModel,
                onOpenSettings = { showSettingsModal = true },
                onInitiateRegistration = {
                    viewModel.resetScanState()
                    navController.navigate(NavRoutes.QR_SCANNER)
                },
                onViewDeviceDetails = {
                    navController.navigate(NavRoutes.DEVICE_DETAILS)
                }
            )
        }

        composable(NavRoutes.QR_SCANNER) {
            QrScannerScreen(
                viewModel = viewModel,
                onBack = { navController.popBackStack() },
                onScanSuccess = {
                    navController.navigate(NavRoutes.DEVICE_DETAILS) {
                        // Non-inclusive pop removes the scanner but keeps the list, leaving
                        // plant_list, device_details, so back from details returns to the list
                        // rather than the scanner.
                        popUpTo(NavRoutes.PLANT_LIST) 
                    }
                }
            )
        }

        // Details offers two paths: OCR, which goes to meter_ocr first, or manual entry, which
        // goes straight to confirmation.
        composable(NavRoutes.DEVICE_DETAILS) {
            DeviceDetailsScreen(
                viewModel = viewModel,
                onBack = { navController.popBackStack() },
                onInitiateOcr = {
                    navController.navigate(NavRoutes.METER_OCR)
                },
                onInitiateManual = {
                    navController.navigate(NavRoutes.CONFIRM_READING)
                }
            )
        }

        composable(NavRoutes.METER_OCR) {
            MeterOcrScreen(
                viewModel = viewModel,
                onBack = { navController.popBackStack() },
                onOcrSuccess = {
                    navController.navigate(NavRoutes.CONFIRM_READING)
                }
            )
        }

        composable(NavRoutes.CONFIRM_READING) {
            // Register next only navigates when the view model's OCR limit check allows it. If the
            // limit is exceeded, a long toast shows the returned message and the confirm screen
            // stays current.
            ConfirmReadingScreen(
                viewModel = viewModel,
                onBack = { navController.popBackStack() },
                onRegisterNext = {
                    viewModel.checkOcrScanLimit(
                        onAllowed = {
                            navController.navigate(NavRoutes.METER_OCR) {
                                // The next meter_ocr replaces everything above device_details,
                                // so neither confirmations nor scanners pile up; on both paths
                                // the stack becomes plant_list, device_details, meter_ocr.
                                popUpTo(NavRoutes.DEVICE_DETAILS)
                            }
                        },
                        onLimitExceeded = { errMsg ->
                            Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show()
                        }
                    )
                },
                onBackToList = {
                    navController.navigate(NavRoutes.PLANT_LIST) {
                        // Popping the plant list inclusively and then navigating to it clears
                        // everything above it and pushes a fresh list entry, so the stack holds
                        // only one plant list.
                        popUpTo(NavRoutes.PLANT_LIST) { inclusive = true }
                    }
                }
            )
        }
    }

    // Settings modal drawn on top of whichever screen is current
    if (showSettingsModal) {
        // Drawn outside NavHost, and its flag is remembered in this composable, so the modal stays
        // open across route changes until it is dismissed.
        SettingsModal(
            viewModel = viewModel,
            onDismiss = { showSettingsModal = false }
        )
    }
}
