package dk.brics.servletvalidator.tagform;

import dk.brics.servletvalidator.grammar.AlphabetSymbol;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Decorates the grammar with sub-contexts in the attribute contexts.
 * <p>
 * In a context of
 * 
 * <pre>
 * {@code  
 * <tag 
 * attr="\"string0\""
 * anotherattrib=' string1 '
 * toomuchoutput="string2">
 * }
 * </pre>
 * 
 * This grammar decorator would yield
 * 
 * <pre>
 * {@code 
 * <tag
 * attrname attrname("attr")="string0"
 * attrname attrname("anotherattrib")=' string1 '
 * attrname attrname("toomuchoutput")="string2">
 * }
 * </pre>
 * 
 */
public class AttributeVisitor extends DecoratingAnnotationVisitor {

	public AttributeVisitor(AbstractAnnotationVisitor abv) {
		super(abv, true);
	}

	@Override
	public void out(Production production) {
		// Read before the loop and recorded again at the end, so the production keeps this context
		// in this visitor's own map.
		Context originalContext = getContext(production);
		LinkedList<AlphabetSymbol> list = new LinkedList<AlphabetSymbol>();
		Context previousContext = Context.bottom;
		// Once a tag-context symbol is seen, inTag stays true for the rest of the production.
		boolean inTag = (originalContext == Context.tag);
		ListIterator<AlphabetSymbol> it = production.getUs().listIterator();
		while (it.hasNext()) {
			AlphabetSymbol a = it.next();
			Context c = getContext(a);
			if (c == Context.tag) {
				inTag = true;
			}
			// Leaving a quoted value inside a tag closes the current group. The continue keeps
			// previousContext, so later symbols also land here until another value symbol comes.
			// Once the group is empty they are left in place.
			if ((((c != Context.attrvalSingle) && (previousContext == Context.attrvalSingle)) && inTag)
					|| (((c != Context.attrvalDouble) && (previousContext == Context.attrvalDouble)) && inTag)) {

				if (!list.isEmpty()) {
					it.remove();
					list.add(a);
					list = setContents(list, it, production.getNonTerminal());
				}

				continue;
				// Hvis c er forskellig fra det oesnket er det fejl.
				// Hvis det kommer herind igen, tag allerede lukket og
				// attr ikke lukket er syntaks fejl.
			}

			if ((c == Context.attrname)
					|| ((c == Context.attrvalSingle) && inTag)
					|| ((c == Context.attrvalDouble) && inTag)) {
				it.remove();
				list.add(a);
			}

			previousContext = c;
		}
		this.addContext(production, originalContext);
	}

	private LinkedList<AlphabetSymbol> setContents(
			LinkedList<AlphabetSymbol> list, ListIterator<AlphabetSymbol> it,
			NonTerminal base) {
		// Wraps the group in a new tag-context non-terminal, inserted where the closing symbol was
		// removed.
		NonTerminal n = new NonTerminal(base);
		Production p = new Production(list);
		this.addContext(n, Context.tag);
		n.addProduction(p);
		this.addContext(p, Context.tag);
		it.add(n);

		list = new LinkedList<AlphabetSymbol>();
		this.setChanged();
		return list;
	}
}
