/*
 * Posts the binding of a reorder list row to the row's image view, filling in the decoded bitmap
 * and the page label and making the row visible. As a (Throwable?) -> Unit it can serve as a
 * completion callback, binding whether or not the loading work failed.
 */
package de.dalrerex.sdk.ui

import android.graphics.Bitmap
import android.view.View
import kotlin.jvm.internal.Ref

internal class ReorderBitmapPoster(
    private val viewHolder: ReorderPageItemAdapter.ReorderViewHolder,
    private val bitmapRef: Ref.ObjectRef<Bitmap>,
    private val adapter: ReorderPageItemAdapter,
    private val position: Int
) : (Throwable?) -> Unit {

    fun postBind() {
        try {
            viewHolder.imageView.post {
                bindViewHolder(viewHolder, bitmapRef, adapter, position)
            }
        } catch (e: Exception) {
            Logger.error("ReorderPageItemAdapter onBindViewHolder() setImageBitmap() Exception: $e")
        }
    }

    override fun invoke(cause: Throwable?) {
        postBind()
    }

    companion object {
        fun bindViewHolder(
            viewHolder: ReorderPageItemAdapter.ReorderViewHolder,
            bitmapRef: Ref.ObjectRef<Bitmap>,
            adapter: ReorderPageItemAdapter,
            position: Int
        ) {
            viewHolder.imageView.setImageBitmap(bitmapRef.element)
            // Example: item page 3 in a list of 5 pages shows "3 / 5".
            viewHolder.pageNumberView.text =
                "${adapter.pages[position].page} / ${adapter.pages.size}"
            viewHolder.itemView.visibility = View.VISIBLE
        }
    }
}
