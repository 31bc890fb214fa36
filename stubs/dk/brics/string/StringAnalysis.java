/*
 * Stand-in for dk.brics.string.StringAnalysis, with only the member that this project calls: it
 * keeps the resolvers that callers register.
 */
package dk.brics.string;

import dk.brics.string.external.Resolver;

import java.util.LinkedList;
import java.util.List;

/**
 * The string analysis, reduced to its registry of resolvers.
 */
public class StringAnalysis {

	private static List<Resolver> resolvers = new LinkedList<Resolver>();

	public static void addResolver(Resolver r) {
		resolvers.add(r);
	}
}
