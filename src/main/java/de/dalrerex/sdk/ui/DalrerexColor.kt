package de.dalrerex.sdk.ui

import androidx.annotation.Keep
import java.io.Serializable

/**
 * Use this class public for internal configuration objects only.
 */
@Keep
data class DalrerexColor(
    val light: String,
    val dark: String
) : Serializable
