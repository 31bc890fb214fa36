/*
 * Checks that the HTML a grammar can generate fits the loose HTML DTD, by abstract parsing over
 * the grammar's nonterminals. apply loads the DTD, lets TagExtractor turn each production into a
 * linked chain of start tags, end tags and nonterminal references, and builds a table of which
 * productions use each nonterminal. parseHtml then runs a worklist fixpoint in which each
 * nonterminal maps input context stacks to output context stacks. parse advances a set of stacks
 * over one chain node, inserting implied end and start tags where the DTD allows, and reports
 * State, NotEnough or Error. Unclosed tags in a start nonterminal's output, or tags that fit
 * nowhere, end the analysis with an AnalysisException.
 */
package dk.brics.html;

import dk.brics.dtd.DTD;
import dk.brics.dtd.DTDContentModelCalculator;
import dk.brics.dtd.Element;
import dk.brics.dtd.Parser;
import dk.brics.servletvalidator.AnalysisSettings;
import dk.brics.servletvalidator.CodeLocation;
import dk.brics.servletvalidator.UsesVisitor;
import dk.brics.servletvalidator.exceptions.AnalysisException;
import dk.brics.servletvalidator.grammar.AbstractGrammarEntityVisitor;
import dk.brics.servletvalidator.grammar.AlphabetSymbol;
import dk.brics.servletvalidator.grammar.Grammar;
import dk.brics.servletvalidator.grammar.GrammarPrettyPrinter;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;
import dk.brics.servletvalidator.grammar.Terminal;
import dk.brics.servletvalidator.tagform.Context;
import dk.brics.servletvalidator.tagform.GrammarAnnotator;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

/**
 * Abstract HTML parser.
 * 
 * The HTML parser ensures that:
 * <ol>
 * <li>Start tags and end tags are matching, even across nonterminals </li>
 * <li>It parses within the content model defined by the applicable DTD.</li>
 * </ol>
 */
public class AbstractParser extends AbstractGrammarEntityVisitor {

	private Logger log = Logger.getLogger(AbstractParser.class);
	
	/**
	 * Constructs a new parser.
	 * @param settings the analysis settings.
	 */
	public AbstractParser(AnalysisSettings settings) {
		// Kept for TagExtractor, which passes it to the GrammarAnnotator.
		this.settings = settings;
		
	}

	/**
	 * Parses the given grammar.
	 */
	@Override
	public void apply(Grammar g) {
		DTD dtd;
		try {
			// The name is resolved relative to this class's package on the classpath; an
			// IOException while parsing becomes an AnalysisException with no code location.
			String dtdName = "loose.dtd";
			dtd = Parser.parseDTD(new InputStreamReader(AbstractParser.class.getResourceAsStream(dtdName)));
		} catch (IOException e) {
			throw new AnalysisException("Could not find dtd", e, null);
		}
		// Order matters: the tag chains and the use table must exist before parseHtml, which reads
		// both through tagExtractor and uses.
		tagExtractor = new TagExtractor(dtd, settings);
		g.apply(tagExtractor);
		uses = new UsesVisitor();
		uses.apply(g);
		parseHtml(g, dtd);
	}
	
	/**
	 * Holds the tag chain of every production, built in apply.
	 */
	private TagExtractor tagExtractor;
	
	
	/**
	 * Maps each nonterminal to the productions that refer to it, so a grown result can re-enqueue
	 * the nonterminals owning those productions.
	 */
	private UsesVisitor uses;
	
	/**
	 * Collects each nonterminal that a chain reference has been resolved against in parse; it is
	 * shared across calls and never cleared.
	 */
	HashSet<NonTerminal> seen = new HashSet<NonTerminal>();

	private AnalysisSettings settings;
	
	
	/**
	 * Each start nonterminal is seeded with one input stack holding a single root context. The
	 * worklist starts with every nonterminal; handling one re-runs all its productions for all its
	 * known input stacks, and any new output stack re-enqueues the nonterminals of the productions
	 * that use it, so the loop ends once no entry grows.
	 */
	private void parseHtml(Grammar g, DTD dtd) {
		log.info("Parsing HTML");
		long start = System.currentTimeMillis();
		AbstractParseDescription ds = new AbstractParseDescription();
		DTDContentModelCalculator calc = new DTDContentModelCalculator(dtd);
		for (NonTerminal n : g.getS()) {
			AbstractParseEntry entry = new AbstractParseEntry();
			ContextStack stack = new ContextStack();
			HtmlContext rootContext = new HtmlContext(calc);
			stack = stack.pushContext(rootContext);
			entry.putEntry(stack);
			ds.putEntry(n, entry);
		}
		// Counts worklist pops for the summary log line.
		int iterations = 0;
		try {
			Map<NonTerminal, Collection<Production>> productionMap = g.getP();
			LinkedList<NonTerminal> workList = new LinkedList<NonTerminal>(g.getV());
			while (!workList.isEmpty()) {
				NonTerminal n = workList.removeFirst();
				iterations++;
				AbstractParseEntry parseEntry = ds.getEntry(n);
				productionLoop: for (Production p : productionMap.get(n)) {
					// The initial contexts are copied because parse may add inputs to this same
					// entry when a production refers to its own nonterminal.
					contextLoop: for (ContextStack initialContext : new HashSet<ContextStack>(parseEntry.getInitialContexts())) {
						Set<ContextStack> stacks = new HashSet<ContextStack>();
						stacks.add(initialContext);
						stacks = Collections.unmodifiableSet(stacks);
						// A null chain, from a production with no tags and no nonterminal
						// references, skips the walk, so the production maps the initial stack to
						// itself.
						TagGraphNode node = tagExtractor.getGraph(p);
						Set<ContextStack> newStacks = new HashSet<ContextStack>(stacks);
						// Walks the chain node by node, feeding each node the stacks that the
						// previous node produced.
						while (node != null) {
							AnalysisState state = parse(ds, calc, newStacks, node, workList);
							if (state instanceof State) {
								newStacks = ((State) state).state;
								if (newStacks.isEmpty()) {
									// An empty set means no stack survives this production for
									// this initial context, which then yields nothing.
									continue contextLoop;
								}
								node = node.getNext();
							} else if (state instanceof Error) {
								Error error = (Error) state;
								throw new AnalysisException(error.message, error.location);
							} else if (state instanceof NotEnough) {
								// The mark makes parse skip this postfix and choose a longer one
								// the next time this nonterminal is referenced.
								parseEntry.notEnough(initialContext);

								/* Enqueue all the productions that use n */
								addUsersToWorkList(workList, n);
								continue contextLoop;
							}
						}
						// Outputs are only ever added here, so an entry only grows; users are
						// re-enqueued only when at least one new output stack appears.
						Set<ContextStack> oldStack = parseEntry.getEntry(initialContext);
						if (!oldStack.containsAll(newStacks)) {
							for (ContextStack con : newStacks) {
								parseEntry.putOutContext(initialContext, con);
								addUsersToWorkList(workList, n);
							}
						}
					}
				}
				// For a start nonterminal, every output stack is unwound context by context; an
				// open element whose content is not yet accepting, or whose end tag may not be
				// omitted, counts as an unclosed tag, while a context with no current element
				// passes.
				if (g.getS().contains(n)) {
					AbstractParseEntry startEntry = ds.getEntry(n);
					for (ContextStack s : startEntry.getInitialContexts()) {
						for (ContextStack c : startEntry.getEntry(s)) {
							while (c.canPop()) {
								HtmlContext top = c.peek();
								if (top.getCurrentElement() != null
										&& (!top.getContentModelState().isAccept() || !top.getCurrentElement()
												.getDeclaration().isEndTagOptional())) {

									printResult(g, ds);
									throw new AnalysisException("Tags not closed in final state. State was: " + c, null);
								}
								c = c.popContext();
							}
						}
					}
				}
			}
		} finally {
			// Runs even when an AnalysisException escapes, so time and the log include failed
			// runs.
			long run = System.currentTimeMillis() - start;
			time += run;
			log.info(iterations + " iterations, " + run + " ms");
			log.info("Done parsing");
			if(log.isDebugEnabled()) {
				printResult(g, ds);
			}
		}
	}

	/**
	 * Dumps the grammar and the parse table at debug level.
	 */
	private void printResult(Grammar g, AbstractParseDescription ds) {
		GrammarPrettyPrinter prettyPrinter = new GrammarPrettyPrinter(g);
		log.debug(prettyPrinter.print());
		log.debug(ds.toString(prettyPrinter));
	}

	/**
	 * Enqueues the owning nonterminal of every production that uses n; the contains check keeps
	 * each nonterminal in the list at most once, so repeated calls for the same n are harmless.
	 */
	private void addUsersToWorkList(LinkedList<NonTerminal> workList, NonTerminal n) {
		for (Production user : uses.getUses(n)) {
			NonTerminal nonterminal = user.getNonTerminal();
			if (!workList.contains(nonterminal)) {
				workList.add(nonterminal);
			}
		}
	}

	/**
	 * Outcome of parsing one chain node; parse and its helpers return only the three subclasses
	 * below.
	 */
	private static class AnalysisState {
	}

	/**
	 * Successful step carrying the resulting stacks; an empty set means no stack survived.
	 */
	private static class State extends AnalysisState {
		Set<ContextStack> state;

		private State(Set<ContextStack> state) {
			this.state = state;
		}
	}

	/**
	 * A stack had too few contexts to decide the node, so the answer depends on the caller's
	 * context.
	 */
	private static class NotEnough extends AnalysisState {

		private NotEnough() {
		}
	}

	/**
	 * Failure with a message and a possibly null location, which parseHtml turns into an
	 * AnalysisException; inside this class the name hides java.lang.Error.
	 */
	private static class Error extends AnalysisState {

		String message;
		CodeLocation location;

		private Error(String message, CodeLocation location) {
			this.location = location;
			this.message = message;
		}
	}

	/**
	 * Each stack is handled on its own against its top context, and the stacks every branch
	 * produces are gathered into one State; a NotEnough or Error from any stack is returned at
	 * once and discards the rest.
	 */
	private AnalysisState parse(AbstractParseDescription ds, DTDContentModelCalculator calc, Set<ContextStack> stacks,
			TagGraphNode node, LinkedList<NonTerminal> workList) {
		HashSet<ContextStack> newStacks = new HashSet<ContextStack>();
		stackLoop: for (ContextStack stack : stacks) {
			// A stack chopped down to nothing cannot supply a parent, so contexts from the caller
			// are needed.
			if (stack.size() == 0) {
				return new NotEnough();
			}
			HtmlContext parent = stack.peek();
			if (node instanceof StartTag) {
				StartTag startTag = (StartTag) node;
				// Tags inserted by insertStart have no token, hence the null location case.
				if (parent.isExcluded(startTag.getDeclaration())) {
					Terminal terminal = startTag.getToken();
					CodeLocation location;
					if (terminal != null) {
						location = terminal.getCodeLocation();
					} else {
						location = null;
					}
					return new Error(String.format("Start tag %s is excluded in %s", startTag.getDeclaration()
							.getName(), parent.getCurrentElement().getDeclaration()), location);
				}
				if (parent.canStepInModel(startTag.getDeclaration())) {
					HtmlContext context = new HtmlContext(startTag, parent, calc);
					HtmlContext steppedContext = parent.step(startTag);
					// The parent is replaced by its stepped copy so its content model moves past
					// the new element, whose own context goes on top: a stack [root, X] meeting
					// start tag Y becomes [root, X stepped past Y, Y].
					ContextStack newStack = stack.popContext().pushContext(steppedContext).pushContext(context);
					newStacks.add(newStack);
					continue;
				} else if (parent.canStepByInclusion(startTag.getDeclaration())) {
					// An element allowed only by inclusion is pushed without advancing the
					// parent's content model.
					newStacks.add(stack.pushContext(new HtmlContext(startTag, parent, calc, true)));
					continue;
				}
			} else if (node instanceof EndTag) {
				EndTag endTag = (EndTag) node;
				// An end tag closes the top element only when it names that element and the
				// element's content is complete; otherwise control falls through to tag insertion
				// below.
				if (parent.getCurrentElement() == null || !endTag.getDeclaration().equals(parent.getCurrentElement().getDeclaration())
						|| !parent.isAccept()) {
				} else {
					ContextStack newStack = stack.popContext();
					newStacks.add(newStack);
					continue;
				}
			} else if (node instanceof NonTerminalReference) {
				NonTerminalReference nonTerminalReference = (NonTerminalReference) node;
				NonTerminal nonTerminal = nonTerminalReference.getNonTerminal();
				AbstractParseEntry nonTerminalEntry = ds.getEntry(nonTerminal);
				// With no recorded input equal to this stack, postfixes of growing length i are
				// tried; the first not marked NotEnough is registered as a new input and the
				// nonterminal queued, and if all are marked the reference is NotEnough.
				if (!nonTerminalEntry.hasEntry(stack)) {
					chopping: {
						for (int i = 1; i <= stack.size(); i++) {
							ContextStack chopped = stack.postfix(i);
							if (nonTerminalEntry.isNotEnough(chopped)) {
							} else {
								if (!nonTerminalEntry.hasEntry(chopped)) {
									nonTerminalEntry.putEntry(chopped);
									if (!workList.contains(nonTerminal)) {
										workList.add(nonTerminal);
									}
								}
								break chopping;
							}
						}
						return new NotEnough();
					}

				}
				seen.add(nonTerminal);
				// This loop runs over every stack in stacks: each recorded input that is a postfix
				// of a stack keeps the unmatched prefix and pushes each output of that input onto
				// it. Inputs not yet computed have no outputs and contribute nothing until the
				// worklist returns here.
				for (ContextStack inputStack : stacks) {
					for (ContextStack choppedInputStack : nonTerminalEntry.getInitialContexts()) {
						if (inputStack.isPostFix(choppedInputStack)) {
							ContextStack pre = inputStack.prefix(choppedInputStack);
							Set<ContextStack> outputContexts = nonTerminalEntry.getEntry(choppedInputStack);
							for (ContextStack stackOut : outputContexts) {
								newStacks.add(pre.push(stackOut));
							}
						}

					}
				}
				continue;
			}
			// Implied end tag: when the top element may omit its end tag and is complete, it is
			// closed first and the same node is parsed again one level up, so a start tag the
			// element cannot contain closes it instead of failing.
			if (parent.getCurrentElement() != null && parent.getCurrentElement().getDeclaration().isEndTagOptional()
					&& parent.isAccept()) {
				AnalysisState state = insertEnd(ds, calc, node, stack, parent, workList);
				if (state instanceof State) {
					Set<ContextStack> insertedStacks = ((State) state).state;
					state = parse(ds, calc, insertedStacks, node, workList);
					if (state instanceof State) {
						newStacks.addAll(((State) state).state);
						continue;
					} else {
						return state;
					}
				} else {
					return state;
				}
			}
			// In the case where we cannot step directly, we insert optional
			// start tags.
			for (Element e : calc.getDtd().getElementDeclarations()) {
				if (e.isStartTagOptional() && parent.canStep(e)) {
					AnalysisState state = insertStart(ds, calc, node, stack, e, workList);
					if (state instanceof State) {
						Set<ContextStack> insertedStacks = ((State) state).state;
						state = parse(ds, calc, insertedStacks, node, workList);
						if (state instanceof State) {
							newStacks.addAll(((State) state).state);
						} else {
							return state;
						}
						// Only the first qualifying element the iteration yields is tried for each
						// stack.
						continue stackLoop;
					} else {
						return state;
					}
				}
			}
			// Nothing applied: a start tag yields an Error, while an end tag throws at once;
			// nonterminal references never reach this point.
			if (node instanceof StartTag) {
				StartTag startTag = (StartTag) node;
				StartTag cElement = parent.getCurrentElement();
				String cName;
				if (cElement != null) {
					cName = cElement.getDeclaration().getName();
				} else {
					cName = "root";
				}
				String message = String.format("Start tag %s not allowed in %s. Current context is %s", startTag
						.getDeclaration(), cName, stack);
				return new Error(message, startTag.getToken().getCodeLocation());
			} else if (node instanceof EndTag) {
				EndTag endTag = (EndTag) node;
				Terminal token = endTag.getToken();
				CodeLocation location;
				if (token != null) {
					location = token.getCodeLocation();
				} else {
					location = null;
				}
				throw new AnalysisException(String.format("End tag of %s encountered but it was not allowed here. Current context is %s",
						endTag.getDeclaration().getName(), stack), location);
			}
		}
		// Stacks from every branch are merged; duplicates collapse in the set.
		return new State(newStacks);
	}

	@SuppressWarnings("unused")
	private int maxSize(HashSet<ContextStack> stacks) {
		int max = 0;
		for (ContextStack c : stacks) {
			if (c.size() > max) {
				max = c.size();
			}
		}
		return max;
	}

	@SuppressWarnings("unused")
	private AnalysisState parsePrime(AbstractParseDescription ds, DTDContentModelCalculator calc,
			Set<ContextStack> stacks, TagGraphNode node, LinkedList<NonTerminal> workList) {
		if (node instanceof StartTag) {
			StartTag startTag = (StartTag) node;
			Set<ContextStack> newStacks = new HashSet<ContextStack>();
			for (ContextStack stack : stacks) {
				HtmlContext currentContext;
				ContextStack insertedStack = stack;
				while (!insertedStack.peek().canStep(startTag)) {
					currentContext = insertedStack.peek();
					Set<ContextStack> possibilities = new HashSet<ContextStack>();
					StartTag element = currentContext.getCurrentElement();
					if (element != null && element.getDeclaration().isEndTagOptional()) {
						AnalysisState state = insertEnd(ds, calc, node, stack, currentContext, workList);
						if (state instanceof State) {
							ContextStack result = ((State) state).state.iterator().next();
							if (result.peek().canStep(startTag)) {
								insertedStack = result;
								possibilities.add(insertedStack);
							}
						} else if (state instanceof NotEnough) {
							return state;
						}
					}
					for (Element e : calc.getDtd().getElementDeclarations()) {
						if (e.isStartTagOptional() && currentContext.canStep(e)) {
							AnalysisState state = insertStart(ds, calc, node, stack, e, workList);
							if (state instanceof State) {
								insertedStack = ((State) state).state.iterator().next();
								possibilities.add(insertedStack);
							} else if (state instanceof NotEnough) {
								return state;
							}
						}
					}
					// Two or more candidate insertions cannot be told apart, so the result is
					// reported as ambiguous.
					if (possibilities.size() > 1) {
						return new Error(String.format(
								"Ambiguous: More than one possible context after start tag %s in tag %s: %s", startTag
										.getDeclaration(), currentContext.getCurrentElement().getDeclaration(),
								possibilities), startTag.getToken().getCodeLocation());
					} else if (possibilities.size() == 0) {
						StartTag cElement = currentContext.getCurrentElement();
						String cName;
						if (cElement != null) {
							cName = cElement.getDeclaration().getName();
						} else {
							cName = "root";
						}
						String message = String.format("Start tag %s not allowed in %s. Current context is %s",
								startTag.getDeclaration(), cName, stack);
						return new Error(message, startTag.getToken().getCodeLocation());
					}
					// If the stack cannot be popped further, the decision needs contexts from the
					// caller.
					if (!insertedStack.canPop()) {
						return new NotEnough();
					}
				}
				HtmlContext parent = insertedStack.peek();
				ContextStack newStack;
				// Inclusion is tested before the content model here, the reverse of parse's order.
				if (parent.canStepByInclusion(startTag.getDeclaration())) {
					HtmlContext context = new HtmlContext(startTag, parent, calc, true);
					newStack = insertedStack.pushContext(context);
				} else {
					HtmlContext context = new HtmlContext(startTag, parent, calc);
					HtmlContext steppedContext = parent.step(startTag);
					newStack = insertedStack.popContext().pushContext(steppedContext).pushContext(context);
				}
				newStacks.add(newStack);
			}
			stacks = Collections.unmodifiableSet(newStacks);
		} else if (node instanceof EndTag) {
			EndTag endTag = (EndTag) node;
			Set<ContextStack> newStacks = new HashSet<ContextStack>();
			for (ContextStack stack : stacks) {
				while (stack.peek().getCurrentElement() != null
						&& !endTag.getDeclaration().equals(stack.peek().getCurrentElement().getDeclaration())) {
					HtmlContext context = stack.peek();
					if (context.getCurrentElement() != null && context.getCurrentElement().getDeclaration().isEndTagOptional()) {
						AnalysisState state = insertEnd(ds, calc, node, stack, context, workList);
						if (state instanceof State) {
							stack = ((State) state).state.iterator().next();
						} else {
							return state;
						}
					} else {
						Terminal terminal = endTag.getToken();
						StartTag topElement = context.getCurrentElement();
						String currentName;
						if (topElement != null) {
							Element currentDeclaration = topElement.getDeclaration();
							currentName = currentDeclaration.toString();
						} else {
							currentName = "[root]";
						}

						// Without a location on the end tag, the unclosed start tag's location is
						// used.
						CodeLocation location = terminal != null ? terminal.getCodeLocation() : null;
						if (location == null && topElement != null && topElement.getToken() != null) {
							location = topElement.getToken().getCodeLocation();
						}
						return new Error(String.format("End tag %s does not match start tag %s", endTag.getDeclaration(),
								currentName), location);
					}
				}
				if (stack.peek().isAccept()) {
					stack = stack.popContext();
					// Popping down to a stack that cannot pop further means the end tag closes
					// something outside the chopped input, so the caller must decide.
					if (stack.canPop()) {
						newStacks.add(stack);
					} else {
						return new NotEnough();
					}
				} else {
					Terminal token = endTag.getToken();
					CodeLocation location;
					if (token != null) {
						location = token.getCodeLocation();
					} else {
						location = null;
					}
					throw new AnalysisException(String.format(
							"End tag of %s encountered but element content is not complete", endTag.getDeclaration()
									.getName()), location);
				}
			}
			stacks = Collections.unmodifiableSet(newStacks);
		} else if (node instanceof NonTerminalReference) {
			NonTerminalReference nonTerminalReference = (NonTerminalReference) node;
			NonTerminal nonTerminal = nonTerminalReference.getNonTerminal();
			AbstractParseEntry nonTerminalEntry = ds.getEntry(nonTerminal);
			for (ContextStack stack : stacks) {
				// Same postfix chopping as in parse, applied to every stack before any output is
				// combined.
				if (!nonTerminalEntry.hasEntry(stack)) {
					chopping: {
						for (int i = 1; i <= stack.size(); i++) {
							ContextStack chopped = stack.postfix(i);
							if (nonTerminalEntry.isNotEnough(chopped)) {
							} else {
								if (!nonTerminalEntry.hasEntry(chopped)) {
									nonTerminalEntry.putEntry(chopped);
									if (!workList.contains(nonTerminal)) {
										workList.add(nonTerminal);
									}
								}
								break chopping;
							}
						}
						return new NotEnough();
					}

				}

			}
			seen.add(nonTerminal);
			Set<ContextStack> newStacks = new HashSet<ContextStack>();
			for (ContextStack inputStack : stacks) {
				for (ContextStack choppedInputStack : nonTerminalEntry.getInitialContexts()) {
					if (inputStack.isPostFix(choppedInputStack)) {
						ContextStack pre = inputStack.prefix(choppedInputStack);
						Set<ContextStack> outputContexts = nonTerminalEntry.getEntry(choppedInputStack);
						for (ContextStack stack : outputContexts) {
							newStacks.add(pre.push(stack));
						}
					}

				}
			}
			stacks = Collections.unmodifiableSet(newStacks);
		}
		return new State(stacks);
	}

	/**
	 * Utility method for inserting an end tag in the stack.
	 */
	private AnalysisState insertEnd(AbstractParseDescription ds, DTDContentModelCalculator calc, TagGraphNode node,
			ContextStack stack, HtmlContext context, LinkedList<NonTerminal> workList) {
		// Parses a synthetic end tag for the context's element against this single stack and
		// returns parse's outcome; callers call it only when the context has a current element.
		Set<ContextStack> insertionStack = new HashSet<ContextStack>();
		insertionStack.add(stack);
		insertionStack = Collections.unmodifiableSet(insertionStack);
		EndTag insertedEnd = new EndTag();
		insertedEnd.setDeclaration(context.getCurrentElement().getDeclaration());
		insertedEnd.setNext(node);
		return parse(ds, calc, insertionStack, insertedEnd, workList);
	}

	/**
	 * Utility method for inserting a start tag in the stack.
	 */
	private AnalysisState insertStart(AbstractParseDescription ds, DTDContentModelCalculator calc, TagGraphNode node,
			ContextStack stack, Element e, LinkedList<NonTerminal> workList) {
		// Parses a synthetic start tag for element e against this single stack and returns parse's
		// outcome.
		Set<ContextStack> insertionStack = new HashSet<ContextStack>();
		insertionStack.add(stack);
		insertionStack = Collections.unmodifiableSet(insertionStack);
		StartTag insertedStart = new StartTag();
		insertedStart.setDeclaration(e);
		insertedStart.setNext(node);
		return parse(ds, calc, insertionStack, insertedStart, workList);
	}

	/**
	 * Total milliseconds spent in parseHtml across all instances, added in its finally block.
	 */
	public static long time;

	/**
	 * Builds, per production, the chain that parse walks, using the GrammarAnnotator's per-symbol
	 * contexts to find tag names.
	 */
	private static class TagExtractor extends AbstractGrammarEntityVisitor {

		private static Logger log = Logger.getLogger(TagExtractor.class);

		public TagExtractor(DTD dtd, AnalysisSettings settings) {
			this.dtd = dtd;
			this.settings = settings;
		}

		private AnalysisSettings settings;

		private final DTD dtd;

		/**
		 * The extracted tag graphs of a grammar.
		 */
		private Map<Production, TagGraphNode> productionGraphs = new WeakHashMap<Production, TagGraphNode>();

		/**
		 * Assigns each symbol a Context; built in apply before any production is visited.
		 */
		private GrammarAnnotator ann;

		/**
		 * Applies this graph extractor.
		 */
		@Override
		public void apply(Grammar g) {
			log.info("Extracting tags");
			// The annotator must cover the whole grammar first, because out queries it for every
			// symbol while super.apply visits the productions.
			ann = new GrammarAnnotator(settings);
			ann.apply(g);
			super.apply(g);
		}

		/**
		 * Turns a production into a chain: consecutive tag-context terminals are joined into a
		 * name, and when the context changes a StartTag or EndTag for the DTD element of that name
		 * is linked in. Terminals whose symbols spell div, followed by a symbol of another
		 * context, yield one StartTag declared as div.
		 */
		@Override
		public void out(Production production) {
			StringBuffer buf = new StringBuffer();
			boolean inName = false;
			boolean inEnd = false;
			TagGraphNode latest = null;
			TagGraphNode first = null;
			// Last terminal seen, including the current symbol, which becomes the source token of
			// the tag being closed.
			Terminal currentToken = null;
			// Numbers nonterminal references in the order they appear in the production, from 0.
			int nonTerminalIndex = 0;
			for (AlphabetSymbol symbol : production.getUs()) {
				Context context = ann.getContext(symbol);
				if (symbol instanceof Terminal) {
					currentToken = (Terminal) symbol;
				}
				if (context == Context.tag && !inName) {
					inName = true;
					buf = new StringBuffer();
				} else if (context != Context.tag && inName) {
					String tagName = buf.toString();

					StartTag tag = new StartTag();
					tag.setToken(currentToken);
					setDeclaration(symbol, tagName, tag, dtd);
					if (latest != null) {
						latest.setNext(tag);
						tag.setPrevious(latest);
					} else {
						first = tag;
					}
					latest = tag;
					inName = false;
				} else if (context == Context.endTag && !inEnd) {
					inEnd = true;
					buf = new StringBuffer();
				} else if (context != Context.endTag && inEnd) {
					String tagName = buf.toString();
					EndTag tag = new EndTag();
					tag.setToken(currentToken);
					setDeclaration(symbol, tagName, tag, dtd);
					if (latest != null) {
						latest.setNext(tag);
						tag.setPrevious(latest);
					} else {
						first = tag;
					}
					latest = tag;
					inEnd = false;
				} else if (inName || inEnd) {
					if (symbol instanceof Terminal) {
						buf.append(((Terminal) symbol).getSymbol());
					} else {
						throw new AnalysisException("Nonterminal name not constant", null);
					}
				} else {
					// Outside tag names, nonterminals become references and terminals are dropped,
					// so text content never enters the chain.
					if (symbol instanceof NonTerminal) {
						NonTerminalReference ref = new NonTerminalReference();
						ref.setNonTerminal((NonTerminal) symbol);
						ref.setNonTerminalIndex(nonTerminalIndex++);
						if (latest != null) {
							latest.setNext(ref);
							ref.setPrevious(latest);
						} else {
							first = ref;
						}
						latest = ref;
					}
				}

			}
			// first stays null when the production yields no nodes, which getGraph then reports as
			// null.
			productionGraphs.put(production, first);
		}

		private void setDeclaration(AlphabetSymbol symbol, String tagName, Tag tag, DTD dtd) {
			// Looks up the buffered name as is; an undeclared name throws with the location of the
			// symbol that ended it.
			Element element = dtd.getElement(tagName);
			if (element == null) {
				throw new AnalysisException("Element not declared in DTD: " + tagName, ((Terminal) symbol)
						.getCodeLocation());
			}
			tag.setDeclaration(element);
		}

		/**
		 * Gets the tag graph for the given production.
		 */
		public TagGraphNode getGraph(Production p) {
			// Also null for productions never visited; the WeakHashMap drops a graph once its
			// production is no longer strongly reachable elsewhere.
			return productionGraphs.get(p);
		}

		/**
		 * Tests whether the extractor has a graph representation of the given
		 * production.
		 */
		@SuppressWarnings("unused")
		public boolean hasGraph(Production p) {
			// True only when a non-null chain is stored for p.
			return getGraph(p) != null;
		}

		/**
		 * Adds a graph to the graph map.
		 */
		public void addGraph(Production p, TagGraphNode node) {
			// Replaces any chain already stored for p.
			productionGraphs.put(p, node);
		}
	}
}
