/*
 * Binary tree node that holds a byte value, optional left and right children and an attached
 * script value; the constructors build a leaf, a node with only a left child, or a node with both.
 */
package unnamed;

public final class HuffmanNode
{
    public byte value;
    public HuffmanNode left = null, right = null;
    public ScriptValue data = null;
    
    public HuffmanNode(byte value)
    {
        this.value = value;
    }
    
    public HuffmanNode(int freq, byte value, HuffmanNode child)
    {
        this(value);
        this.left = child;
    }
    
    public HuffmanNode(int freq, byte value, HuffmanNode left, HuffmanNode right)
    {
        this(value);
        setChildren(left, right);
    }

    /**
     * Set the left and right children of this node.
     */
    public final void setChildren(HuffmanNode left, HuffmanNode right)
    {
        this.left = left;
        this.right = right;
    }
}
