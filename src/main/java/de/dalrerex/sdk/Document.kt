package de.dalrerex.sdk

import androidx.annotation.Keep

/**
 * The scanned document held by the native engine.
 */
@Keep
object Document {
    external fun pageCount(): Int
}
