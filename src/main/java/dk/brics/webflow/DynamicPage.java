package dk.brics.webflow;

import dk.brics.automaton.Automaton;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A generated page that also records the parameter names it reads.
 */
public class DynamicPage extends Page implements Serializable {


    private Set<Automaton> uses = new HashSet<Automaton>();

    /**
     * This contains an abstraction of all parameter names that
     * this page might request an URL parameter from.
     *
     * @return the parameter names used by this page
     */
    public Set<Automaton> getUses() {
        return uses;
    }

    public void setUses(Set<Automaton> uses) {
        this.uses = uses;
    }

    /**
     * Adds to the current set. After setUses, this changes the set that was passed in.
     */
    public void addUses(Set<Automaton> uses) {
        this.uses.addAll(uses);
    }

    public void accept(NodeVisitor v) {
        v.visit(this);
    }


}
