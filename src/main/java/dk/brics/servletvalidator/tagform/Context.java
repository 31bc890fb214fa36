/*
 * Defines the lattice of lexical contexts used to annotate grammar symbols: bottom lies directly
 * below every ordinary context, and error lies directly above them, so lub joins two contexts into
 * their least common ancestor.
 */
package dk.brics.servletvalidator.tagform;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A list of different contexts along with a lub operation.
 * 
 */
public enum Context {
	error, content(error), tag(error), endTag(error), attrvalSingle(error), attrvalDouble(
			error), htmlattrval(error),  attrname(error), tagWhiteSpace(error),
			comment(error), special(error), 

	bottom(content, tag, endTag, attrvalSingle, attrvalDouble, htmlattrval, attrname, tagWhiteSpace, comment, special);

	private Set<Context> parents;

	Context(Context... parents) {
		this.parents = new HashSet<Context>(Arrays.asList(parents));
	}

	/**
	 * Both starting sets grow by parents each round until exactly one context is shared; for
	 * example, content.lub(tag) meets at error after one round, and bottom.lub(tag) gives tag.
	 */
	public Context lub(Context c) {
		HashSet<Context> up = new HashSet<Context>();
		up.add(this);
		HashSet<Context> up2 = new HashSet<Context>();
		up2.add(c);
		Context lub = null;
		while (lub == null) {
			HashSet<Context> comb = new HashSet<Context>(up);
			comb.retainAll(up2);
			if (comb.size() == 1) {
				lub = comb.iterator().next();
			} else {
				for (Context con : new HashSet<Context>(up)) {
					up.addAll(con.parents);
				}
				for (Context con : new HashSet<Context>(up2)) {
					up2.addAll(con.parents);
				}
			}
		}
		return lub;
	}
}
