/*
 * Walks down the chain of ContextWrapper base contexts and returns the first Activity it finds, or
 * null when the chain ends without one.
 */
package CyvaBex.coroutines

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

fun Context.findActivity(): Activity? {
    var context = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}
