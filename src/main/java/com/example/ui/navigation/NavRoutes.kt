/*
 * Holds the fixed route strings that navigation destinations are registered and navigated under.
 */
package com.example.ui.navigation

object NavRoutes {
    const val LOGIN = "login"
    const val PLANT_LIST = "plant_list"
    const val DEVICE_DETAILS = "device_details"
    const val METER_OCR = "meter_ocr"
    const val CONFIRM_READING = "confirm_reading"
    const val QR_SCANNER = "qr_scanner"
}
