/*
 * A ConstraintLayout that, after drawing its children, writes the drawing canvas's maximum bitmap
 * width and height into ImageManager's shared maxWidth and maxHeight.
 */
package de.dalrerex.sdk.ui

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout

class RootConstraintLayout(context: Context, attributeSet: AttributeSet? = null) : ConstraintLayout(context, attributeSet) {
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // Rewritten on every draw pass, so the values follow the canvas that last drew this
        // layout.
        ImageManager.maxWidth = canvas.maximumBitmapWidth
        ImageManager.maxHeight = canvas.maximumBitmapHeight
    }
}
