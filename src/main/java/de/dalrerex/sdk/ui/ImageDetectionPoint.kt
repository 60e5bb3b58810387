package de.dalrerex.sdk.ui

import androidx.annotation.Keep

/**
 * A corner point that the engine fills in place (see LibHelper's output arguments).
 */
@Keep
class ImageDetectionPoint(var x: Int, var y: Int) {
    constructor() : this(0, 0)

    fun isEmpty(): Boolean = x == 0 && y == 0

    fun setValue(x: Int, y: Int) {
        this.x = x
        this.y = y
    }
}
