package dk.brics.servletvalidator.grammar;

/**
 * A symbol of a grammar: a terminal or a nonterminal.
 */
public abstract class AlphabetSymbol {
}
