/*
 * Callback with no argument and no result, invoked through onComplete.
 */
package CyvaBex.coroutines;

public interface Action {
    void onComplete();
}
