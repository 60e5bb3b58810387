package de.dalrerex.sdk.ui

import android.content.Context
import android.content.Intent
import androidx.annotation.Keep

/**
 * Creates the intent to launch a new scanning activity
 */
object DocumentScanner {

    @JvmStatic
    @Keep
    fun newScanIntent(context: Context, scanConfig: DocumentScannerConfiguration): Intent {
        return Intent(context, ActivityDalrerex::class.java).apply {
            // ActivityDalrerex must read the extra with this same class-name key.
            putExtra(DocumentScannerConfiguration::class.toString(), scanConfig)
        }
    }
}
