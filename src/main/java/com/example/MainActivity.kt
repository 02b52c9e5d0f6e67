/*
 * Hosts the Compose app and connects the web page's file-upload requests to the system content
 * picker. When the page asks for files, the WebView callback is stored in filePathCallback and a
 * picker accepting any MIME type is launched. The picker result is then delivered to that stored
 * callback. The exit request finishes the activity.
 */
package com.example

import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import com.example.ui.AdmissionHubApp

class MainActivity : ComponentActivity() {
    /**
     * Holds the callback from the latest chooser request; each new request overwrites it before
     * the picker launches.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    // A cancelled pick answers null.
    private val filePicker = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        filePathCallback?.onReceiveValue(uris.takeIf { it.isNotEmpty() }?.toTypedArray())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                // Returning true tells WebView that the app will answer the callback itself.
                AdmissionHubApp(
                    onShowFileChooser = { callback, _ ->
                        filePathCallback = callback
                        filePicker.launch("*/*")
                        true
                    },
                    onExitApp = { finish() }
                )
            }
        }
    }
}
