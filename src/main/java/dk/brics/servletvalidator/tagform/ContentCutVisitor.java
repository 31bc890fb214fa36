package dk.brics.servletvalidator.tagform;

import dk.brics.servletvalidator.XMLSyntaxConstants;
import dk.brics.servletvalidator.grammar.AlphabetSymbol;
import dk.brics.servletvalidator.grammar.Grammar;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;

import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Class annotating contexts in grammar only applicable to productions in which there
 * are multiple content contexts in a row.
 * <p>
 * Traverses the productions and whenever it encounters something that triggers an
 * end of tag, it starts a new production and a new non-terminal.
 * 
 * <p>
 * <b>Argument:</b> <br>
 * In a grammar with two levels of XML nesting contexts the following
 * production in the grammar would mean that there is a validation problem.
 * 
 * <pre>
 * {@code
 * ...
 * <nonterminal s="-1" code="40" production="39"><nonterminal s="-1" code="44" production="39"><nonterminal s="-1" code="31" production="38"><nonterminal s="-1" code="31" production="37"><nonterminal s="-1" code="31" production="36"><nonterminal s="-1" code="31" production="35"><nonterminal s="-1" code="30" production="28"><nonterminal s="-1" code="27" production="21"><nonterminal s="-1" code="21" production="24"><nonterminal s="-1" code="20" production="23"><terminal type="startdoubleq" s="2" e="5" w="1" object="tag" event="dk.brics.servletvalidator.CodeLocation@-1699058903"/></nonterminal><nonterminal s="-1" code="22" production="27"><nonterminal s="-1" code="1" production="8"><terminal type="TOKEN" line="6" column="0" file="jsp.xml" s="0" e="1" w="2147483647" object="e"/></nonterminal></nonterminal><terminal type="quotsingle" s="7" e="8" w="6" object="tag" event="dk.brics.servletvalidator.CodeLocation@-499339211"/></nonterminal></nonterminal><nonterminal s="-1" code="22" production="19"><nonterminal s="-1" code="17" production="12"><nonterminal s="-1" code="1" production="6"><terminal type="TOKEN" s="0" e="1" w="2147483647" line="6" column="0" file="jsp.xml" event="dk.brics.servletvalidator.CodeLocation@-499339211" object="n"/></nonterminal></nonterminal></nonterminal></nonterminal><terminal type="equals" s="8" e="9" w="7" object="tag" event="dk.brics.servletvalidator.CodeLocation@-1699058903"/></nonterminal><terminal type="quotst" s="9" e="10" w="8" object="tag" event="dk.brics.servletvalidator.CodeLocation@-1699058903"/></nonterminal></nonterminal></nonterminal><terminal type="ltt" s="0" e="1" w="2147483647" object="content" event="dk.brics.servletvalidator.CodeLocation@-480261582"/></nonterminal><terminal type="quotq" s="10" e="11" w="9" object="tag" event="dk.brics.servletvalidator.CodeLocation@-1699058903"/></nonterminal><terminal type="quotq" s="12" e="13" w="11" object="tag" event="dk.brics.servletvalidator.CodeLocation@-1840322730"/></nonterminal></nonterminal></nonterminal><nonterminal s="-1" code="22" production="22"><nonterminal s="-1" code="1" production="7"><terminal type="TOKEN" s="1" e="2" w="3" line="6" column="1" file="jsp.xml" event="dk.brics.servletvalidator.CodeLocation@-1865948105" object="e"/></nonterminal></nonterminal></nonterminal></nonterminal></nonterminal></nonterminal></nonterminal></nonterminal><terminal type="quotend" s="13" e="14" w="12" object="tag" event="dk.brics.servletvalidator.CodeLocation@-1840322730"/></nonterminal><terminal type="tagstart" s="2" e="3" w="1" object="tag" event="dk.brics.servletvalidator.CodeLocation@-1699058903"/></nonterminal><nonterminal s="-1" code="29" production="25"><nonterminal s="-1" code="24" production="14"><nonterminal s="-1" code="12" production="10"><terminal type="space" s="5" e="6" w="4" file="jsp.xml" column="0" line="6" object="tag_white_space" event="dk.brics.servletvalidator.CodeLocation@-1699058903"/></nonterminal></nonterminal><nonterminal s="-1" code="29" production="16"><nonterminal s="-1" code="26" production="13"><nonterminal s="-1" code="22" production="20"><nonterminal s="-1" code="21" production="18"><nonterminal s="-1" code="17" production="11"><nonterminal s="-1" code="1" production="5"><terminal type="TOKEN" s="0" e="1" w="2147483647" line="6" column="0" file="jsp.xml" event="dk.brics.servletvalidator.CodeLocation@-499339211" object="n"/></nonterminal></nonterminal><nonterminal s="-1" code="22" production="26"><nonterminal s="-1" code="1" production="14"><terminal type="TOKEN" s="4" e="5" w="7" line="6" column="3" file="jsp.xml" event="dk.brics.servletvalidator.CodeLocation@-1698343475" object="e"/></nonterminal></nonterminal><nonterminal s="-1" code="22" production="25"><nonterminal s="-1" code="21" production="22"><nonterminal s="-1" code="19" production="15"><superterminal e="2147483647" s="6" w="2147483647"/></nonterminal></nonterminal></nonterminal><nonterminal s="-1" code="22" production="24"><nonterminal s="-1" code="1" production="13"><terminal type="TOKEN" s="3" e="4" w="5" line="6" column="2" file="jsp.xml" event="dk.brics.servletvalidator.CodeLocation@-1698343475" object="a"/></nonterminal></nonterminal><nonterminal s="-1" code="21" production="19"><nonterminal s="-1" code="19" production="15"><superterminal e="2147483647" s="6" w="2147483647"/></nonterminal></nonterminal><nonterminal s="-1" code="22" production="23"><nonterminal s="-1" code="1" production="12"><terminal type="TOKEN" s="2" e="3" w="6" line="6" column="1" file="jsp.xml" event="dk.brics.servletvalidator.CodeLocation@-1834361721" object="m"/></nonterminal></nonterminal></nonterminal></nonterminal></nonterminal></nonterminal><terminal type="space" s="8" e="9" w="7" file="jsp.xml" column="0" line="7" object="tag_white_space" event="dk.brics.servletvalidator.CodeLocation@-1287334002"/></nonterminal><terminal type="space" s="6" e="7" w="5" file="jsp.xml" column="0" line="6" object="tag_white_space" event="dk.brics.servletvalidator.CodeLocation@-451156365"/></nonterminal></nonterminal></nonterminal></nonterminal></nonterminal></nonterminal></nonterminal><terminal type="endstart" s="5" e="6" w="4" object="tag" event="dk.brics.servletvalidator.CodeLocation@-1699058903"/></nonterminal><terminal type="TOKEN" s="16" e="17" w="15" line="8" column="2" file="jsp.xml" object="content" event="dk.brics.servletvalidator.CodeLocation@-499339211"/></nonterminal><terminal type="ltt" s="-1" e="-1" w="-1" object="content" event="dk.brics.servletvalidator.CodeLocation@43764640"/></nonterminal></nonterminal></nonterminal><terminal type="gt" s="-1" e="-1" w="-1" object="tag" event="dk.brics.servletvalidator.CodeLocation@-1699058903"/></nonterminal>
 * }
 * </pre>
 * 
 * One can see that the production contains a balanced tag
 * <code>a</code> followed by an unbalanced tag <code>tag</code>. This would
 * actually pass through the parenthesis balancer, but it is in fact an invalid
 * XML syntax.
 */
public class ContentCutVisitor extends DecoratingAnnotationVisitor {

	private Logger log = Logger.getLogger(ContentCutVisitor.class);

	public ContentCutVisitor(AbstractAnnotationVisitor abv) {
		super(abv, true);
	}

	@Override
	public void apply(Grammar g) {
		this.log.info("Cutting sequencial tag into different non terminals");
		super.apply(g);
	}

	/**
	 * Splits the right-hand side into runs wherever a top-level element closes. The production is
	 * then replaced by one that lists the runs as new non-terminals. For "<a/><b/>" under N this
	 * gives N -> N1 N2, with N1 -> "<a/>" and N2 -> "<b/>".
	 */
	@Override
	public void out(Production production) {

		// Element depth goes up on a tag-context symbol right after content, and down on a content
		// symbol right after end-tag context. It drops below zero when the production closes an
		// element opened elsewhere. No split happens until it is back at zero.
		int depth = 0;
		// Starts with one empty run so the first symbol always has a run to go into.
		LinkedList<LinkedList<AlphabetSymbol>> list = new LinkedList<LinkedList<AlphabetSymbol>>();
		LinkedList<AlphabetSymbol> current = new LinkedList<AlphabetSymbol>();
		list.add(current);
		// Starting as content makes a leading tag symbol open an element.
		Context previousContext = Context.content;
		// Set on the symbol that closes an element and acted on at the next one. The closing
		// symbol thus ends the old run and the new run starts after it.
		boolean startsHere = false;

		for (AlphabetSymbol a : production.getUs()) {
			Context c = getContext(a);

			// A split needs a non-empty run and depth zero. Nested closes, such as the inner
			// "</b>" in "<a><b></b></a>", never cut.
			if (startsHere && (current.size() != 0) && (depth == 0)) {
				current = new LinkedList<AlphabetSymbol>();
				list.add(current);
			}

			// A '/>' that ends a tag is annotated as content. Treating the symbol before it as an
			// end tag lets the check below close the element at this symbol.
			boolean shortEnd = a.equals(XMLSyntaxConstants.shortEnd);
			if (shortEnd) {
				previousContext = Context.endTag;
			}

			if ((c == Context.tag) && (previousContext == Context.content)) {
				depth++;
			}

			if ((c == Context.content) && (previousContext == Context.endTag)) {
				startsHere = true;
				depth--;
			} else {
				startsHere = false;
			}

			current.add(a);
			previousContext = c;
		}

		// A single run leaves nothing to cut. Each run becomes the only production of a new
		// content-context non-terminal, kept in order.
		if (list.size() > 1) {
			Production newP = new Production();

			for (LinkedList<AlphabetSymbol> l : list) {
				NonTerminal n = new NonTerminal(production.getNonTerminal());
				Production production1 = new Production(l);
				n.addProduction(production1);
				newP.getUs().add(n);
				this.addContext(n, Context.content);
				this.addContext(production1, Context.content);
			}

			NonTerminal n = production.getNonTerminal();
			// The old context is read before the production is removed, then given to its
			// replacement.
			Context originalContext = getContext(production);
			production.remove();
			n.addProduction(newP);
			this.addContext(newP, originalContext);
			this.setChanged();
		}
	}
}
