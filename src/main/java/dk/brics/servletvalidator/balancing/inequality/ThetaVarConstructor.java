package dk.brics.servletvalidator.balancing.inequality;

import dk.brics.servletvalidator.balancing.BalanceChecker;
import dk.brics.servletvalidator.exceptions.LanguageNotBalancedException;
import dk.brics.servletvalidator.grammar.AbstractGrammarEntityVisitor;
import dk.brics.servletvalidator.grammar.AlphabetSymbol;
import dk.brics.servletvalidator.grammar.Grammar;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;
import dk.brics.servletvalidator.grammar.Terminal;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ThetaVarConstructor extends AbstractGrammarEntityVisitor
{
    private Map<NonTerminal,Node> nodes = new HashMap<NonTerminal, Node>();
    private Map<List<AlphabetSymbol>,Node> listNodes = new HashMap<List<AlphabetSymbol>, Node>();
    private BalanceChecker balanceChecker;

    /**
     * Builds the inequalities, pushes 0 into every non-terminal and fails unless all bounds hold.
     * push can throw LanguageNotBalancedException first.
     */
    @Override
    public void apply( Grammar g )
    {
        // Create dependencies
        Set<NonTerminal> nonTerminals = g.getV();
        for(NonTerminal n : nonTerminals) {
            // For all productions
            for(Production p : n.getProductions()) {
                // Dependencies from non-terminal to its existential part
                addDependencies(p.getUs());
                // Dependency from the production to its non-terminal, with c = 0
                Dependency d = new Dependency();
                d.setNt(getNode(n));
                getNode(p.getUs()).addDependency(d);
            }
        }
        // Start pushing, from the empty sequence that ends every production's chain
        getNode(new LinkedList<AlphabetSymbol>()).push(0);
        for(NonTerminal n : g.getV()) {
            // Pushing 0 rather than a higher value lets each node settle at its own lower bound.
            Node node = getNode(n);
            node.push(0);
        }
        // Solution found?
        boolean allSatisfied = true;
        for(NonTerminal n : g.getV()) {
            Node node = getNode(n);
            // Uses &= so every node is checked, not only up to the first failure.
            allSatisfied &= node.satisfied();
        }

        if(!allSatisfied) {
            throw new LanguageNotBalancedException("",null);
        }
    }

    public ThetaVarConstructor( BalanceChecker balanceChecker )
    {
        this.balanceChecker = balanceChecker;
    }

    /**
     * Cached per symbol sequence, with max Integer.MAX_VALUE so push never throws on it.
     */
    private Node getNode(List<AlphabetSymbol> list)
    {
        Node node = listNodes.get(list);
        if(node == null) {
            node = new Node();
            node.setMax(Integer.MAX_VALUE);
            listNodes.put(new LinkedList<AlphabetSymbol>(list), node);
        }
        return node;
    }

    /**
     * Cached per non-terminal; max comes from d0 and min from dSample only when the node is first
     * created.
     */
    private Node getNode( NonTerminal n )
    {
        Node node = nodes.get(n);
        if(node == null) {
            node = new Node();
            node.setMax(balanceChecker.d0(n));
            node.addMin(balanceChecker.dSample(n));
        }
        nodes.put(n, node);
        return node;
    }

    public Map<NonTerminal, Node> getNodes()
    {
        return nodes;
    }

    /**
     * The empty list adds nothing. Example: [a, X, b] handles a with tail [X, b], then X with tail
     * [b], then b with tail [].
     */
    private void addDependencies( List<AlphabetSymbol> symbols )
    {
        // Add all dependencies
        while(!symbols.isEmpty()) {
            LinkedList<AlphabetSymbol> tail = new LinkedList<AlphabetSymbol>(symbols);
            // Copy without the first symbol; symbols itself is left unchanged
            AlphabetSymbol first = tail.removeFirst();
            Node xanode = getNode(symbols);
            Node anode = getNode(tail);

            Dependency d = new Dependency();
            anode.addDependency(d);
            d.setC(balanceChecker.c(first));
            d.setNt(xanode);

            // Terminal? Add as "lowest allowed value"
            if(first instanceof Terminal) {
                xanode.addMin(balanceChecker.d((Terminal) first));
            }
            // Non terminal? Add dependency
            else {
                // d2 keeps c at 0, so the non-terminal's value is pushed unchanged.
                Dependency d2 = new Dependency();
                Node xNode = getNode((NonTerminal)first);
                d2.setNt(xanode);
                xNode.addDependency(d2);
            }
            symbols = tail;
        }
    }
}
