package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import com.example.ui.navigation.WaterMeterNavGraph
import com.example.ui.viewmodel.WaterMeterViewModel

/**
 * The start: shows the navigation graph, which opens Login or, with a stored session, the plant
 * list.
 */
class MainActivity : ComponentActivity() {
    private val viewModel: WaterMeterViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                WaterMeterNavGraph(viewModel)
            }
        }
    }
}
