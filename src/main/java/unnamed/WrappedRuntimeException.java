/*
 * An unchecked exception that keeps another RuntimeException in its public cause field.
 */
package unnamed;

public final  class WrappedRuntimeException extends RuntimeException
{
    public RuntimeException cause;

    /**
     * Constructor
     *
     * @param context
     * @param cause
     */
    public WrappedRuntimeException(ScriptContext context, RuntimeException cause)
    {
        this.cause = cause;
    }
}
