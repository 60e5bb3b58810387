/*
 * Singleton for the automatic trigger flag. Its init loads stored values through LibHelper on
 * first access and logs an error if that fails. write stores the current flag.
 */
package de.dalrerex.sdk.ui

import androidx.annotation.Keep

@Keep
object DeviceConfig {
    var bAutomatischAusloesen = true

    fun setValues(automatischAusloesen: Boolean) {
        bAutomatischAusloesen = automatischAusloesen
    }

    init {
        if (!read()) {
            Logger.error("DeviceConfig read() failed")
        }
    }

    private fun read(): Boolean {
        return LibHelper.readDeviceConfig(DeviceConfig)
    }


    @Synchronized
    fun write(): Boolean {
        return LibHelper.writeDeviceConfig(bAutomatischAusloesen)
    }
}
