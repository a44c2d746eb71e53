package unnamed;

/**
 * Command handler that's not interested in cleanup
 *
 * @see unnamed.StateListener
 */
public abstract class AbstractCommandHandler implements StateListener {
    
    /**
     * @see unnamed.StateListener#onStateChanged(unnamed.Statement, unnamed.AppController)
     */
    public final void onStateChanged(Statement statement, AppController context) {
        this.execute(statement, context);
    }
    
    /**
     * Execute the supplied statement in the given application context
     * @param statement statement that was just executed
     * @param context application context to act in (and upon)
     */
    public abstract void execute(Statement statement, AppController context);

    /**
     * @see unnamed.StateListener#onClosed()
     */
    public final void onClosed() {
    }
}
