package de.dalrerex.sdk.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.util.TypedValue
import android.view.ContextThemeWrapper
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import de.dalrerex.sdk.DalrerexSDK
import java.io.Serializable

fun Intent.getSerializableCompat(key: String): Serializable? {
    // The class is always DocumentScannerConfiguration, whatever the key. On API 33 and up, values
    // of another type are not returned.
    val clazz = DocumentScannerConfiguration::class.java as Class<Serializable>
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getSerializableExtra(key, clazz);
    } else {
        @Suppress("DEPRECATION") getSerializableExtra(key);
    }
}


@ColorInt
fun resolveThemeColor(context: Context, @AttrRes attr: Int): Int {
    val value = TypedValue()
    // The attribute is resolved against the configured SDK theme, not the given context's theme. The
    // context only loads the colour.
    val themed = ContextThemeWrapper(
        DalrerexSDK.context, ActivityDalrerex.documentScannerConfiguration.theme
    )
    themed.theme.resolveAttribute(attr, value, true)

    // A resource reference is loaded as a colour resource; a literal colour is the raw data.
    return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
}

fun getColorForTheme(context: Context, color: DalrerexColor): Int {
    // Only UI_MODE_NIGHT_YES selects dark, so undefined night mode uses light. parseColor throws
    // on malformed colour strings.
    val nightModeFlags = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    val isDarkMode = nightModeFlags == Configuration.UI_MODE_NIGHT_YES
    return when (isDarkMode) {
        true -> Color.parseColor(color.dark)
        else -> Color.parseColor(color.light)
    }
}
