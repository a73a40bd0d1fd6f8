/*
 * Callback through which a closing dialog reports its id and the result that was chosen.
 */
package unnamed;

/**
 * Told by a Dialog which button closed it.
 */
public interface DialogListener {
    void onResult(int id, int result);
}
