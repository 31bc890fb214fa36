/*
 * Edge from a Node: when that node's value rises to v, push sends v minus c to this target.
 */
package dk.brics.servletvalidator.balancing.inequality;

public class Dependency
{
    private int c;
    private Node node;

    public int getC()
    {
        return c;
    }

    public void setC(int c)
    {
        this.c = c;
    }

    public Node getNt()
    {
        return node;
    }

    public void setNt(Node node)
    {
        this.node = node;
    }
}
