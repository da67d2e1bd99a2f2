package com.velvario.app

import androidx.compose.ui.graphics.vector.ImageVector

/** One navigation tab. */
data class Tab(val route: String, val label: String, val icon: ImageVector)
