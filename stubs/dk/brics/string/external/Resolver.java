/*
 * Stand-in for dk.brics.string.external.Resolver: the type of the resolvers that the settings hand
 * to the string analysis. No caller uses a member of it.
 */
package dk.brics.string.external;

/**
 * Resolves calls to methods outside the analysed code.
 */
public interface Resolver {
}
