package dk.brics.servletvalidator.balancing.pimages;

import dk.brics.servletvalidator.ParenthesisTypeInfo;

import java.util.ArrayList;

/**
 * Removes matching parenthesis gracefully.
 */
public class MatchingParenthesisRemover
{
	/**
	 * Removes adjacent LEFT,RIGHT pairs in place, including nested ones: "(())" becomes empty,
	 * while ")(" and a leading ")" stay.
	 */
	public void removeMatching(ArrayList<? extends ParenthesisTypeInfo> parenthesis)
	{
		//noinspection ForLoopReplaceableByForEach
		for (int i = 0; i < parenthesis.size(); i++) {
			ParenthesisTypeInfo v = parenthesis.get(i);
			// Right parent?
			if (v.getType() == ParenthesisType.RIGHT) {
				// and not the first elt.
				if (i != 0) {
					ParenthesisTypeInfo previous = parenthesis.get(i - 1);

					// If matching paren, delete
					if (previous.getType() == ParenthesisType.LEFT) {
						// Index i is removed before i - 1 so the second index is still valid.
						parenthesis.remove(i);
						parenthesis.remove(i - 1);
						// Step back 2 iterations
						i -= 2;
					}
				}
			}
		}
	}
}
