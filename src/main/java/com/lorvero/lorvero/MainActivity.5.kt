package com.lorvero.lorvero

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.lorvero.lorvero.ui.learn.LearnHomeScreen
import java.net.URLEncoder

