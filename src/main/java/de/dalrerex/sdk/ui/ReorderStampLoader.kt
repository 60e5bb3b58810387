/*
 * Fetches the JPG stamp for the page number of the adapter item at position and decodes it into
 * the shared bitmap reference read later when binding the row.
 */
package de.dalrerex.sdk.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlin.jvm.internal.Ref

internal class ReorderStampLoader(
    private val adapter: ReorderPageItemAdapter,
    private val position: Int,
    private val bitmapRef: Ref.ObjectRef<Bitmap>,
) {
    suspend fun load() {
        try {
            val page = adapter.pages[position].page
            val stampJPG: ByteArray = LibHelper.getStampJPG(page)
            bitmapRef.element = BitmapFactory.decodeByteArray(
                stampJPG, 0,
                stampJPG.size
            )
        } catch (e: Exception) {
            // On failure the reference keeps its previous value.
            Logger.error("ReorderPageItemAdapter onBindViewHolder() getStampJPG Exception: $e")
        }
    }
}
