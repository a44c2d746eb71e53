/*
 * Ordered container of child widgets that is itself a widget. Children can be added, inserted,
 * moved, removed or fetched by position or by name, and searched with an xpath string.
 * ScriptValue.callMethod maps script calls such as item, remove and find onto these methods.
 */
package unnamed;

public interface NodeList extends Widget {

    public abstract void addNode(final Widget child);

    public abstract void insertNode(final int xmlIndex,
                                    final Widget node);

    public abstract Widget removeAt(final int xmlIndex);

    public abstract Widget removeByName(final String name);

    public abstract int size();

    public abstract Widget itemAt(final int xmlIndex);

    public abstract Widget itemByName(final String name);

    public abstract void clear();

    public void addContents(final NodeList other);

    public int indexOf(final Widget node);

    public Widget moveNode(final int xmlIndex,
                           final int newPosition);

    /**
     * The shallow flag comes from the optional second argument of a script's find call and is
     * false when that argument is absent.
     */
    public Widget[] findAll(final String xpath,
                            final boolean shallow);

}
