/*
 * Grid list whose column count follows its measured width. setUp installs a one-column
 * GridLayoutManager and reads the minimum column width from the scanner configuration. After each
 * measure, onMeasure recomputes spanCount from the width.
 */
package de.dalrerex.sdk.ui

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal class AutofitRecyclerView : RecyclerView {
    private var layoutManager: GridLayoutManager? = null         // Layout Manager

    var columnWidth: Int = -1 // Columns will be adjusted, but will not be smaller than this (default: -1)

    constructor(context: Context) : super(context) {
        setUp()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setUp()
    }

    constructor(context: Context, attrs: AttributeSet?, defaultStyle: Int) : super(
        context,
        attrs,
        defaultStyle
    ) {
        setUp()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (columnWidth > 0) {
            // For example, a width of 1080 px and a column width of 300 px gives 3 columns. A view
            // narrower than one column still gets 1 column.
            val spanCount = Math.max(1, measuredWidth / columnWidth)
            layoutManager!!.spanCount = spanCount
        }
    }

    private fun setUp() {
        // The view must be inflated after ActivityDalrerex.onCreate has set the configuration.
        columnWidth = Helper.dpToPx(
            ActivityDalrerex.documentScannerConfiguration.pageEditConfig.pageArrangementColumnWidth
        )

        layoutManager = GridLayoutManager(getContext(), 1)
        super.setLayoutManager(layoutManager)
    }
}
