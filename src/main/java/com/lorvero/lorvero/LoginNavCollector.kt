package com.lorvero.lorvero

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

/** Once a route arrives, hides the login screen and opens the chat. */
class LoginNavCollector(
  private val nav: NavHostController, private val showLogin: MutableState<Boolean>,
) : FlowCollector<String?> {
  /**
   * A null route opens nothing; otherwise login is hidden before opening the chat.
   */
  override suspend fun emit(route: String?) { if (route != null) { showLogin.value = false; nav.navigate("tchat") } }
}
