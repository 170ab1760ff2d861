package me.telnoro.mobile.ui.components

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** The app's string for [id] in the current configuration, read again when the configuration changes. */
@Composable
fun reactiveStringResource(@StringRes id: Int): String = stringResource(id)
