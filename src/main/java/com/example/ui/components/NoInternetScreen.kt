/*
 * Shows a centred title, description and retry button. While isRetrying is true, the button is
 * disabled and its label switches to the loading string, so a second tap cannot start an
 * overlapping check. The caller owns the flag and resets it.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.example.R

@Composable
fun NoInternetScreen(isRetrying: Boolean, onRetry: () -> Unit) {
    Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
        Text(stringResource(R.string.no_internet_title))
        Text(stringResource(R.string.no_internet_desc))
        Button(onClick = onRetry, enabled = !isRetrying) {
            Text(stringResource(if (isRetrying) R.string.loading else R.string.btn_retry))
        }
    }
}
