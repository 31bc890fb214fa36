package dk.brics.servletvalidator.tagform;

import dk.brics.servletvalidator.AnalysisSettings;
import dk.brics.servletvalidator.CodeLocation;
import dk.brics.servletvalidator.XMLSyntaxConstants;
import dk.brics.servletvalidator.exceptions.AnalysisException;
import dk.brics.servletvalidator.exceptions.XMLNotWellFormedException;
import dk.brics.servletvalidator.grammar.AlphabetSymbol;
import dk.brics.servletvalidator.grammar.FreshTerminalVisitor;
import dk.brics.servletvalidator.grammar.Grammar;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;
import dk.brics.servletvalidator.grammar.Terminal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Class annotating contexts over to the grammar.
 * 
 * This class performs the context analysis part of the XML processing.
 * <p>
 * The context is an over approximation of the context in which a given (part of
 * a) variable is emitted. This class can be thought of as a lexer that inserts
 * context aware lexer tokens into the variables.
 * <p>
 * A very conservative way of analyzing the context would yield some problems -
 * on sub part is considered to be in a 'higher level' context than it actually
 * is.
 * <p>
 * To solve the problem we use a set of contexts
 * where bottom is a super super context that all other are contained in.
 * Together with a list of ranges of the contexts that this decorator is really in.
 * In the example below we have 'placed!' in the tag context and 'and?' in the
 * content context.
 * 
 * <pre>
 * {@code
 *  <b name=' placed!'>and?</b>
 * }
 * </pre>
 * 
 * This way we do not see the tag name <code>b</code> as an attribute value.
 */
public class GrammarAnnotator extends AbstractAnnotationVisitor {

	/**
	 * Context at the end of a non-terminal, as delta last computed it.
	 */
	private Map<NonTerminal, Context> contexts = new HashMap<NonTerminal, Context>();
	/**
	 * Context in which a non-terminal starts. It is set from the first use delta sees and not
	 * updated by later uses.
	 */
	private Map<NonTerminal, Context> contextBefore = new HashMap<NonTerminal, Context>();
	private Map<Production, Context> productionContexts = new HashMap<Production, Context>();
	private Logger log = Logger.getLogger(GrammarAnnotator.class);
	private AnalysisSettings settings;
	private Grammar g;
	
	
	public GrammarAnnotator(AnalysisSettings settings) {
		super(true);
		this.settings = settings;
	}

	public static class FailedToAnnotateException extends AnalysisException {

		public FailedToAnnotateException(String message,
				CodeLocation codeLocation) {
			super(message, codeLocation);
		}
	}

	/**
	 * Annotate the grammar with the contexts.
	 * 
	 * @param g The grammar to annotate
	 */
	public void apply(Grammar g) {
		g.apply(new FreshTerminalVisitor());
		this.g = g;
		this.log.info("Annotating grammar symbols with contexts");
		// Start symbols and their productions are preset to content, the context a document starts
		// in.
		for (NonTerminal n : g.getS()) {
			this.addContext(n, Context.content);
			for (Production p : n.getProductions()) {
				this.addContext(p, Context.content);
			}
		}
		LinkedList<NonTerminal> workList = new LinkedList<NonTerminal>();
		for (NonTerminal n : g.getS()) {
			workList.add(n);
			this.contextBefore.put(n, Context.content);
		}
		int iterations = 0;
		Set<NonTerminal> seen = new HashSet<NonTerminal>();
		while (!workList.isEmpty()) {
			iterations++;
			// Cap on work-list rounds. Passing it throws FailedToAnnotateException without a
			// location.
			if (iterations > 5000000) {
				throw new FailedToAnnotateException("Failed to annotate", null);
			}
			NonTerminal n = workList.removeFirst();
			seen.add(n);
			Context contextBefore = this.contextBefore.get(n);

			for (Production p : n.getProductions()) {
				// A bottom result means delta stopped at a non-terminal whose start context was
				// unknown, and queued it. So n is queued again to retry later. Each non-bottom
				// result is joined into n's context, so every production counts.
				Context context = this.delta(contextBefore, p.getUs(), workList);
				if (context != Context.bottom) {
					this.addContext(n, this.getContext(n).lub(context));
				} else if (!workList.contains(n)) {
					workList.add(n);
				}
			}

			// Productions still at bottom take the non-terminal's context. Once set, this loop
			// does not change it again.
			for (Production p : n.getProductions()) {
				if (this.getContext(p) == Context.bottom) {
					this.addContext(p, this.getContext(n));
				}
			}
		}

		boolean errors = false;
		// Fails when a start-symbol production is not in content, or when any non-terminal or
		// production ended in error.
		for (NonTerminal n : g.getS()) {
			for (Production p : n.getProductions()) {
				if (!this.getContext(p).equals(Context.content)) {
					errors = true;
					this.log
							.error("Grammar not well-formed. Top level XML tags not properly closed, " + this.getError(this.getLocation(p)));
				}
			}
		}
		for (NonTerminal n : g.getV()) {
			for (Production p : n.getProductions()) {
				if ((this.getContext(p) == Context.error)
						|| (this.getContext(n) == Context.error)) {
					errors = true;
				}
			}
		}

		// Only checked when no errors were found: every non-terminal must have been taken off the
		// work list at least once.
		if (!errors && !seen.containsAll(g.getV())) {
			throw new AnalysisException("Not all of V is seen: V=" + g.getV() + " seen=" + seen, null);
		}

		if (errors) {
			AnnotatedPrettyPrinter p = new AnnotatedPrettyPrinter(this, g);
			this.log.error(p.print());
			throw new XMLNotWellFormedException("Grammar contains non well formed XML", null);
		}

	}

	/**
	 * Get the context associated with a variable
	 * 
	 * @param n	The variable
	 * @return	The context of the variable
	 */
	public Context getContext(NonTerminal n) {
		return this.getContext(this.contexts, n);
	}

	/**
	 * Get the context associated with a production
	 * 
	 * @param p The production
	 * @return The context of the production
	 */
	public Context getContext(Production p) {
		return this.getContext(this.productionContexts, p);
	}

	private <E> Context getContext(Map<E, Context> map, E key) {
		Context context = map.get(key);
		if (context == null) {
			return Context.bottom;
		}
		return context;
	}

	/**
	 * Annotate a production with the given context.
	 * 
	 * @param p	The production
	 * @param c	The context to use as annotation
	 */
	public void addContext(Production p, Context c) {
		this.productionContexts.put(p, c);
	}

	/**
	 * Annotate a variable with the given context.
	 * 
	 * @param n	The variable
	 * @param c	The context to use as annotation
	 */
	public void addContext(NonTerminal n, Context c) {
		this.contexts.put(n, c);
	}

	/**
	 * Delta function updating context with the given list w.r.t. the list.
	 * 
	 * @param c		The context at the beginning of 'l'
	 * @param l		The list of alphabet symbols
	 * @param workList	The current work list that new non-terminals will be appended to
	 * @return		The new updated context
	 */
	protected Context delta(Context c, List<? extends AlphabetSymbol> l,
			LinkedList<NonTerminal> workList) {
		// Copies to an ArrayList because the walk reads by index. An ArrayList is used as it is.
		if (!(l instanceof ArrayList)) {
			l = new ArrayList<AlphabetSymbol>(l);
		}
		return this.delta(c, l, 0, workList);
	}

	/**
	 * Delta function updating c with the list starting in l at index
	 * 
	 * @param c		The context at the beginning of l starting at index
	 * @param l		A list of alphabet symbols
	 * @param l_index	An index into the list
	 * @param workList	The current work list that new non-terminals will be appended to
	 * @return		The new updated context
	 */
	protected Context delta(Context c, List<? extends AlphabetSymbol> l,
			int l_index, LinkedList<NonTerminal> workList) {
		while ((l_index != l.size()) && (c != Context.error)) {
			AlphabetSymbol first = l.get(l_index++);
			if (first instanceof Terminal) {
				Terminal t = (Terminal) first;
				Context data = this.delta(c, t);
				// Bottom from a terminal ends the walk with the context so far and leaves later
				// symbols unannotated.
				if (data == Context.bottom) {
					return c;
				} else {
					c = t.setData(data);
				}
			} else {
				NonTerminal n = (NonTerminal) first;
				Context context = this.contextBefore.get(n);
				Context contextAfter = this.getContext(n);
				// If the start context is unknown, record the current one, queue n and return
				// bottom so the caller retries. If it is known, continue after n from its end
				// context. The current c is not compared with the recorded start.
				if ((context == null) || (context == Context.bottom)) {
					this.contextBefore.put(n, c);
					if (!workList.contains(n)) {
						workList.add(n);
					}
					return Context.bottom;
				} else if (context == Context.error) {
					return context;
				} else {
					return this.delta(contextAfter, l, l_index, workList);
				}

			}
		}
		return c;
	}

	/**
	 * Transition function of the context lexer. Earlier branches take precedence. A terminal
	 * outside the special set never changes the context.
	 */
	private Context delta(Context c, Terminal t) {

		boolean isQuotDouble = t.equals(XMLSyntaxConstants.quot);
		boolean isQuotSingle = t.equals(XMLSyntaxConstants.singleQuot);
		boolean isLt = t.equals(XMLSyntaxConstants.lt);
		boolean isGt = t.equals(XMLSyntaxConstants.gt);
		boolean isEndStart = t.equals(XMLSyntaxConstants.endStart);
		boolean isShortEnd = t.equals(XMLSyntaxConstants.shortEnd);
		boolean isEquals = t.equals(XMLSyntaxConstants.equals);
		boolean isAttStartSingle = t
				.equals(XMLSyntaxConstants.attributeValSingleStart);
		boolean isAttStartDouble = t
				.equals(XMLSyntaxConstants.attributeValDoubleStart);
		boolean isSpace = t.equals(XMLSyntaxConstants.space) || t.equals(XMLSyntaxConstants.newLine);
		boolean isComment = t.equals(XMLSyntaxConstants.comment);
		boolean isSpecialEn = t.equals(XMLSyntaxConstants.special);

		if ((c == Context.tag) || (c == Context.tagWhiteSpace)) {
			// '/>' in a tag is an error unless short tags are enabled.
			if (isShortEnd && !this.settings.isShortTag()) {
				return Context.error;
			}
		}
		
		boolean isSpecial = isQuotDouble || isQuotSingle || isLt || isGt
				|| isEndStart || isShortEnd || isAttStartSingle
				|| isAttStartDouble || isSpace || isEquals || isComment || isSpecialEn;

		// After tag white space any other symbol starts an attribute name, even one that is not
		// special. In "<b name='x'>", "b" stays tag, the space gives tagWhiteSpace and "name"
		// gives attrname.
		if ((c == Context.tagWhiteSpace) && !isSpace && !isGt && !isShortEnd) {
			return Context.attrname;
		} else if (isComment && (c == Context.special)) {
			return Context.comment;
		} else if (c == Context.comment) {
			if (isComment && (c == Context.comment)) {
				return Context.special;
			} else {
				return c;
			}
		} else if ((c == Context.special) && !isGt) {
			return Context.special;
		} else if ((c == Context.special) && isGt) {
			return Context.content;
		} else if ((c == Context.content) && isSpecialEn) {
			return Context.special;
		} else if ((c != Context.bottom) && isSpecial
				&& !((isSpace || isQuotDouble || isQuotSingle || isEquals || isComment) && (c == Context.content))
				&& !((isSpace || isEquals) && ((c == Context.attrvalSingle) || (c == Context.attrvalDouble)))
				&& (c != Context.error)) {
			if (((c == Context.tag) && isSpace)
					|| ((c == Context.tagWhiteSpace) && isSpace)) {
				return Context.tagWhiteSpace;
			} else if (isLt && (c == Context.content)) {
				return Context.tag;
			} else if (isEndStart && (c == Context.content)) {
				return Context.endTag;
			} else if ((isAttStartSingle && (c == Context.attrname))
					|| (isGt && (c == Context.attrvalSingle))
					|| (isQuotDouble && (c == Context.attrvalSingle))
					|| (isAttStartDouble && (c == Context.attrvalSingle))) {
				return Context.attrvalSingle;
			} else if ((isAttStartDouble && (c == Context.attrname))
					|| (isGt && (c == Context.attrvalDouble))
					|| (isQuotSingle && (c == Context.attrvalDouble))
					|| (isAttStartSingle && (c == Context.attrvalDouble))) {
				return Context.attrvalDouble;
			} else if ((isGt
					&& ((c == Context.tag) || (c == Context.content)
							|| (c == Context.endTag) || (c == Context.tagWhiteSpace)))
					|| (isShortEnd && ((c == Context.tag) || (c == Context.tagWhiteSpace)))
					|| ((isAttStartDouble || isAttStartSingle) && (c == Context.content))) {
				return Context.content;
			} else if (this.settings.isHtml() && (c == Context.attrname) && (isGt || isSpace)) {
				if (isGt) {
					return Context.content;
				} else {
					return Context.tagWhiteSpace;
				}
			} else if (isEquals && this.settings.isHtml() && ((c == Context.attrname))) {
				return Context.htmlattrval;
			} else if ((
					(c == Context.htmlattrval) && isSpace) ||
						(((isAttStartSingle || isQuotSingle) && (c == Context.attrvalSingle)))
					|| (((isAttStartDouble || isQuotDouble) && (c == Context.attrvalDouble)))					
					) {
				return Context.tagWhiteSpace;
			} else if ((c == Context.htmlattrval) && (isShortEnd || isGt)) {
				return Context.content;
			}else if(((c == Context.attrvalDouble) || (c == Context.attrvalSingle)) && isLt){
				return c;
			} else {

				// The first syntax error at a location logs the annotated grammar and throws. A
				// later one at a recorded location yields error without throwing.
				if (c != Context.error) {
					final CodeLocation loc = t.getCodeLocation();
					final boolean contained = this.errorLocations.contains(loc);
					if (!contained) {
						this.errorLocations.add(loc);
						AnnotatedPrettyPrinter p = new AnnotatedPrettyPrinter(
								GrammarAnnotator.this, this.g);
						this.log.error(p.print());
						throw new AnalysisException("XML syntax error ", loc);
					}
				}
				return Context.error;
			}
		} else {
			return c;
		}
	}

	/**
	 * Kept for the life of the instance, across calls to apply.
	 */
	private Set<CodeLocation> errorLocations = new HashSet<CodeLocation>();
}
