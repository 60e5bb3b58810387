/*
 * Callback that receives one TitledItem, declared never null, per result.
 */
package CyvaBex.coroutines;

import org.jetbrains.annotations.NotNull;

public interface ResultListener {
    void onResult(@NotNull TitledItem titledItem);
}
