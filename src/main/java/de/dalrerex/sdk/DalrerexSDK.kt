package de.dalrerex.sdk

import android.content.Context
import androidx.annotation.Keep

@Keep
object DalrerexSDK {
    /**
     * The application context; ActivityDalrerex sets it when the scanner starts.
     */
    lateinit var context: Context

    external fun getLastError(): String
}
