/*
 * Adds no members, so any implementer is simply a ProgressListener.
 */
package unnamed;

public interface Displayable2 extends ProgressListener
{
}
