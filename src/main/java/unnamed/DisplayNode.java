/*
 * A ProgressListener subtype that declares no members of its own.
 */
package unnamed;

public interface DisplayNode extends ProgressListener
{
}
