package com.example.ui.viewmodel

/**
 * State of the login form: Success carries the signed-in username, Error the message to show.
 */
sealed class LoginUiState {
    object Idle : LoginUiState()
    object Loading : LoginUiState()
    data class Success(val username: String) : LoginUiState()
    data class Error(val message: String) : LoginUiState()
}
