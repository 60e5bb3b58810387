package de.dalrerex.sdk.ui

import androidx.annotation.Keep

/**
 * Every method forwards to the native trace through writeTrace with a numeric level. Lower numbers
 * are more severe.
 */
@Keep
object Logger
{
    // The values are passed to native code unchanged. Declaration order is not ascending, since
    // 1111 comes before 100, so compare level and never ordinal.
    @Keep
    enum class TraceLevel(val level: Int)
    {
        TRACELEVEL_FATAL_ERROR(1),              // Fatal Errors
        TRACELEVEL_EVENTLOG_ERROR(2),           // Error-Event
        TRACELEVEL_ERROR(3),                    // Errors
        TRACELEVEL_ERROR_ERWARTET(4),           // Errors, die erwartet sind
        TRACELEVEL_SEND_TO_APPCENTER(10),       // an AppCenter senden
        TRACELEVEL_WARNING(11),                 // Warnings
        TRACELEVEL_WORKAROUND(12),              // besondere Handlings
        TRACELEVEL_EVENTLOG_WARNING(13),        // Warning-Event
        TRACELEVEL_PROGRAMM_LEVEL_1(21),        // programmseitig max. Level 1
        TRACELEVEL_PROGRAMM_LEVEL_2(31),        // programmseitig max. Level 2
        TRACELEVEL_EVENTLOG_INFO(33),           // Information-Event
        TRACELEVEL_PROGRAMM_LEVEL_MAX(41),      // programmseitig max. Traceausgabe
        TRACELEVEL_EVENTLOG_DEFAULT(47),        // alle sinnvollen Events
        TRACELEVEL_NO_TIMESTAMP(55),            // keine Timestamps bei der Ausgabe
        TRACELEVEL_ONLY_PERFORMANCE(77),        // besonderer Zwischen-Level für Performance
        TRACELEVEL_PERFORMANCE(88),             // Performance-Ausgabe
        TRACELEVEL_TWAINSCANNEN(1111),          // Twainscan-tracen
        TRACELEVEL_BUG_TRACE(100),              // Zum schnellen Debuggen
        TRACELEVEL_DUMP_IMAGE_FILES(22222),     // Ausgeben von Bildern
        TRACELEVEL_DUMP_OBJECTS(33333)          // Dump von Objekten
    }

    internal fun verbose(message: String)
    {
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_PROGRAMM_LEVEL_MAX.level, message )
    }

    internal fun debug(message: String)
    {
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_PROGRAMM_LEVEL_2.level, message )
    }

    internal fun info(message: String)
    {
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_PROGRAMM_LEVEL_1.level, message )
    }

    internal fun warning(message: String)
    {
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_WARNING.level, message )
    }

    // Always returns false, so a Boolean function can log and report failure in one return.
    internal fun error(message: String) : Boolean
    {
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_ERROR.level,message)
        return false
    }

    // Writes at level 1 only. It neither throws nor stops execution.
    internal fun assert(message: String)
    {
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_FATAL_ERROR.level,message)
    }
}
