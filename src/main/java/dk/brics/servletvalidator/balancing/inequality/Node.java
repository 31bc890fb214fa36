package dk.brics.servletvalidator.balancing.inequality;

import dk.brics.servletvalidator.exceptions.LanguageNotBalancedException;

import java.util.LinkedList;

/**
 * A node created for solving the PUSH1 problem.
 *
 *
 * Each node corresponds to a non-terminal or a symbol sequence in the grammar
 * and holds the values and a list of inequalities
 * for that particular element.
 *
 */
public class Node
{
    /**
     * Starts at -1 so the first push of any non-negative value always counts as a rise and
     * propagates.
     */
    private int value = -1;
    private LinkedList<Dependency> dependencies = new LinkedList<Dependency>();
    /**
     * Both bounds default to 0. addMin and addMax only raise them, so a negative argument to
     * either is ignored.
     */
    private int min;
    private int max;

    /**
     * The current value.
     * @return The value.
     */
    public int getValue()
    {
        return value;
    }

    /**
     * Set the value.
     * @param value The value.
     */
    public void setValue(int value)
    {
        this.value = value;
    }

    /**
     * Get the dependency list.
     * @return The list of dependencies.
     */
    public LinkedList<Dependency> getDependencies()
    {
        return dependencies;
    }

    /**
     * Add a dependency.
     * @param dependency The dependency to add.
     */
    public void addDependency(Dependency dependency)
    {
        dependencies.add(dependency);
    }

    /**
     * Lower bound of node's value.
     * @return Lower bound of node's value.
     */
    public int getMin()
    {
        return min;
    }
    /**
     * Add the lower bound of the node value, i.e. the added value is used
     * as lower bound only if this is higher.
     * @param min The least lower bound.
     */
    public void addMin(int min)
    {
        if(min > this.min) {
            this.min = min;
        }
    }

    /**
     * Set the lower bound.
     * @param min
     */
    public void setMin(int min)
    {
        this.min = min;
    }

    /**
     * The upper bound.
     * @return The upper bound.
     */
    public int getMax()
    {
        return max;
    }

    /**
     * Set the upper bound.
     * @param max The upper bound.
     */
    public void setMax(int max)
    {
        this.max = max;
    }

    /**
     * Raise the upper bound, i.e. the added value is used only if it is higher.
     * @param max The upper bound.
     */
    public void addMax(int max)
    {
        if(max > this.max) {
            this.max = max;
        }
    }

    /**
     * Pushes a leastValue to the nodes values. If the leastValue is higher
     * than that of the current value, the node will update all dependencies
     * accordingly.
     *
     * When a dependency needs to be updated, a leastValue for the dependency
     * is calculated and push is called with that new value on the underlying dependencies.
     * If dependencies are not updated, they're not long as they've already satisfy
     * the relation already, i.e. their value is already higher.
     *
     * @param leastValue
     * @throws LanguageNotBalancedException If no d function can be found.
     */
    public void push(int leastValue)
    {
        // The bound is checked before clamping to min, so a min above max is not caught here;
        // satisfied() reports it.
        if(leastValue > max) {
            throw new LanguageNotBalancedException("No d function can be found",null);
        }
        if(leastValue < 0) {
            leastValue = 0;
        }
        if(leastValue < min) {
            leastValue = min;
        }
        // Propagates only on a strict rise, so a node already at or above leastValue stops the
        // recursion. Example: value 5 with a dependency of c = 2 pushes 3.
        if(leastValue > value) {
            value = leastValue;
            for(Dependency d : dependencies) {
                d.getNt().push(value-d.getC());
            }
        }
    }

    /**
     * False for a node never pushed, since -1 is below the minimum of at least 0.
     */
    public boolean satisfied()
    {
        return value <= max && value >= min;
    }
}
