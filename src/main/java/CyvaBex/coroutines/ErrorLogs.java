/*
 * Logs a caller's builder text followed by the exception message. The builder itself is changed,
 * and a null message appends the text "null".
 */
package CyvaBex.coroutines;

import de.dalrerex.sdk.ui.Logger;

public final class ErrorLogs {
    static public void logError(Exception ex, StringBuilder sb, Logger logger)
    {
        sb.append(ex.getMessage());
        logger.error$Dalrerex_SDK_UI_release(sb.toString());
    }
}
