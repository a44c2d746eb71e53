/*
 * Callbacks for a statement's state changes, with the controller, and for closing.
 */
package unnamed;

public interface StateListener{
    public void onStateChanged(Statement state, AppController controller);
    public void onClosed();
}
