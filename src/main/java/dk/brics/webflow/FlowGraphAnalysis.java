/*
 * Builds the page graph entries for one analysed page from the grammar a front end derives for its
 * output. analyze rewrites the grammar (simplify, reduce, annotate with syntactic contexts, inline
 * attribute-level nonterminals, re-annotate) and then finds the current Page in the shared
 * PageGraph by JSP file, servlet class or static file. findValues scans terminal samples expanded
 * by generateSampleToContent for element and attribute values. These values become link edges,
 * forms with their inputs, and submit edges to matching pages. The whole graph is written to
 * graph.dot after each page.
 */
package dk.brics.webflow;

import dk.brics.automaton.Automaton;
import dk.brics.servletvalidator.AbstractBackEndAnalysis;
import dk.brics.servletvalidator.AnalysisFactory;
import dk.brics.servletvalidator.FrontEndAnalysis;
import dk.brics.servletvalidator.JspAnalysisFactory;
import dk.brics.servletvalidator.ProductionInliner;
import dk.brics.servletvalidator.ServletAnalysisFactory;
import dk.brics.servletvalidator.StaticFileAnalysisFactory;
import dk.brics.servletvalidator.XMLSyntaxConstants;
import dk.brics.servletvalidator.exceptions.AnalysisException;
import dk.brics.servletvalidator.flowgraph.FlowGraph;
import dk.brics.servletvalidator.grammar.AbstractGrammarEntityVisitor;
import dk.brics.servletvalidator.grammar.AlphabetSymbol;
import dk.brics.servletvalidator.grammar.AnyTerminal;
import dk.brics.servletvalidator.grammar.Grammar;
import dk.brics.servletvalidator.grammar.GrammarPrettyPrinter;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;
import dk.brics.servletvalidator.grammar.Terminal;
import dk.brics.servletvalidator.tagform.Context;
import dk.brics.servletvalidator.tagform.GrammarAnnotator;
import dk.brics.webflow.struts.StrutsHiddenFieldAnalysis;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class FlowGraphAnalysis extends AbstractBackEndAnalysis {

    private Logger log = Logger.getLogger(FlowGraphAnalysis.class);

    AnalysisFactory fac;

    private boolean struts;

    /**
     * Nonterminals annotated with one of these attribute or tag contexts are the candidates
     * inlineAttributes inlines.
     */
    private Set<Context> inlinableContexts = new HashSet<Context>(Arrays.asList(Context.attrname, Context.attrvalDouble, Context.attrvalSingle, Context.htmlattrval, Context.tag, Context.tagWhiteSpace));

    public void setStruts() {
        struts = true;
    }

    public FlowGraphAnalysis(AnalysisFactory fac) {
        this.fac = fac;
    }


    protected dk.brics.servletvalidator.AnalysisSettings getSettings() {
        return fac.getSettings();
    }

    /**
     * Splits productions at the first place where a tag-context symbol follows a content-context
     * symbol.
     */
    private class NonTerminalChopper extends AbstractGrammarEntityVisitor {

        GrammarAnnotator ann;

        boolean changed = false;

        private NonTerminalChopper(GrammarAnnotator ann) {
            this.ann = ann;
        }

        /**
         * At the split point the production is replaced in its nonterminal by one built from the
         * symbol list as it stands then: the preceding symbols plus a fresh nonterminal. After the
         * loop the fresh nonterminal gets a production built from the same list, which by then
         * also holds the remaining symbols. Setting changed tells chop to run another round.
         */
        @Override
        public void out(Production production) {
            LinkedList<AlphabetSymbol> symbols = new LinkedList<AlphabetSymbol>();
            NonTerminal nonTerminal = production.getNonTerminal();
            NonTerminal newNonterminal = null;
            Context previousContext = null;
            for (AlphabetSymbol symbol : production.getUs()) {
                Context context = ann.getContext(symbol);
                if (context == Context.tag && previousContext == Context.content && newNonterminal == null) {

                    newNonterminal = new NonTerminal();
                    symbols.add(newNonterminal);
                    Production newProduction = new Production(symbols);
                    nonTerminal.removeProduction(production);
                    nonTerminal.addProduction(newProduction);
                }
                symbols.add(symbol);
                previousContext = context;
            }
            if (newNonterminal != null) {
                newNonterminal.addProduction(new Production(symbols));
                changed = true;
            }
        }
    }

    /**
     * Repeats full passes over the nonterminals as long as the previous pass inlined at least one.
     * A nonterminal qualifies when its context is in inlinableContexts and none of its productions
     * mention it directly; recursion through another nonterminal is not checked here.
     */
    public void inlineAttributes(Grammar grammar, GrammarAnnotator annotator) {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (NonTerminal nonTerminal : grammar.getV()) {
                if (inlinableContexts.contains(annotator.getContext(nonTerminal))) {
                    boolean referencesSelf = false;
                    for (Production p : nonTerminal.getProductions()) {
                        for (AlphabetSymbol symbol : p.getUs()) {
                            if (symbol.equals(nonTerminal)) {
                                referencesSelf = true;
                            }
                        }
                    }
                    if (!referencesSelf) {
                        ProductionInliner inliner = new ProductionInliner(nonTerminal);
                        inliner.apply(grammar);
                        changed = true;
                    }

                }
            }

        }

    }

    /**
     * InterfaceInferencer's result, when present, gives the parameter names the page reads; null
     * becomes an empty set so the later addUses call always gets a set.
     */
    public Grammar analyze(FrontEndAnalysis frontEnd, dk.brics.servletvalidator.AnalysisSettings settings) throws AnalysisException {
        FlowGraph flowGraph = frontEnd.getFlowGraph();
        HashSet<Automaton> readParameters = flowGraph.getResult(InterfaceInferencer.class);
        if (readParameters == null) readParameters = new HashSet<Automaton>();
        Grammar g = frontEnd.getGrammar();
        assemble(g);
        assemble(g);

        g.simplify();
        g.reduce();
        GrammarAnnotator ann = new GrammarAnnotator(settings);
        ann.apply(g);
        inlineAttributes(g, ann);

        GrammarPrettyPrinter printer = new GrammarPrettyPrinter(g);
        log.info(printer.print());

        // A fresh annotation is needed because inlining changed the grammar, and findValues relies
        // on contexts for the productions and symbols that exist now.
        ann = new GrammarAnnotator(settings);

        ann.apply(g);

        Map<PageGraph.Entry, Page> pages = PageGraph.getInstance().getPages();

        Page currentPage = null;
        // The page lookup depends on the factory type, and in each loop the last matching entry
        // wins. JSP pages are matched with File.equals on base-relative paths without
        // canonicalisation, while static files below compare canonical files.
        if (fac instanceof JspAnalysisFactory) {
            JspAnalysisFactory jspAnalysisFactory = (JspAnalysisFactory) fac;

            String currentFileName = jspAnalysisFactory.getJspFileName();
            File base = settings.getBaseDir();
            for (Map.Entry<PageGraph.Entry, Page> pageEntry : PageGraph.getInstance().getPages().entrySet()) {
                File file = new File(base, currentFileName);
                File pageFile = new File(base, pageEntry.getValue().getName());
                if (pageFile.equals(file)) {
                    currentPage = pageEntry.getValue();
                }

            }

        } else if (fac instanceof ServletAnalysisFactory) {
            Class<?> servletClass = fac.getClassToAnalyse();
            for (Map.Entry<PageGraph.Entry, Page> pageEntry : PageGraph.getInstance().getPages().entrySet()) {
                PageGraph.Entry key = pageEntry.getKey();
                if (key instanceof PageGraph.ServletEntry) {
                    PageGraph.ServletEntry servletEntry = (PageGraph.ServletEntry) key;
                    if (servletEntry.cl.equals(servletClass)) {
                        currentPage = pageEntry.getValue();
                    }
                }
            }
        } else if (fac instanceof StaticFileAnalysisFactory) {
            StaticFileAnalysisFactory staticFileAnalysisFactory = (StaticFileAnalysisFactory) fac;
            File dataFile = staticFileAnalysisFactory.getDataFile();
            File base = settings.getBaseDir();
            for (Map.Entry<PageGraph.Entry, Page> pageEntry : PageGraph.getInstance().getPages().entrySet()) {
                File pageFile = new File(base, pageEntry.getValue().getName());
                try {
                    if (pageFile.getCanonicalFile().equals(dataFile.getCanonicalFile())) {
                        currentPage = pageEntry.getValue();
                    }
                } catch (IOException ex) {
                    // A failing canonical-path lookup aborts the analysis, with the IOException as
                    // the cause.
                    throw new AnalysisException(ex.getMessage(), ex, null);
                }

            }
        } else {
            throw new AnalysisException("Could not find current file name", null);
        }
        // This is checked only when assertions are enabled; otherwise an unmatched page leads to a
        // NullPointerException once its edges are read below.
        assert currentPage != null;

        // ForwardAnalysis's list, if any, replaces the page's forward targets with a set of the
        // same strings; read parameters are recorded only on dynamic pages.
        LinkedList<String> forwardResult = flowGraph.getResult(ForwardAnalysis.class);
        if (forwardResult != null) {
            currentPage.setForwardsTo(new HashSet<String>(forwardResult));
        }
        if (currentPage instanceof DynamicPage) {
            ((DynamicPage) currentPage).addUses(readParameters);
        }

        GrammarPrettyPrinter pretty = new GrammarPrettyPrinter(g);
        pretty.print();

        // Each array has one slot, for href; an a element without href leaves the slot null and is
        // skipped.
        Set<Automaton[]> linksTo = findValues(g, ann, "a", "href");

        Set<Edge> pagesLinkedTo = currentPage.getEdges();
        for (Automaton[] linkEntry : linksTo) {
            Automaton aLinksTo = linkEntry[0];
            if (aLinksTo == null) continue;
            // Only the shortest accepted string is used, so a varying link value shrinks to one
            // example. For "list.jsp?id=7&sort=a", url becomes "list.jsp" and the parameters are
            // automata for "id" and "sort"; a pair without '=' keeps its whole text as the name.
            String shortestExample = aLinksTo.getShortestExample(true);
            int queryStringIndex = shortestExample.indexOf('?');
            List<Automaton> parameters = new LinkedList<Automaton>();
            String url;
            if (queryStringIndex != -1) {
                url = shortestExample.substring(0, queryStringIndex);
                String query = shortestExample.substring(queryStringIndex + 1);
                String[] parameterPairs = query.split("\\&");
                for (String parameterPair : parameterPairs) {
                    parameters.add(Automaton.makeString(parameterPair.split("\\=")[0]));
                }
            } else {
                url = shortestExample;
            }
            // Every page whose entry automaton accepts the url gets its own LinksToEdge carrying
            // the parameter names, so one link can yield several edges.
            for (Map.Entry<PageGraph.Entry, Page> pageEntry : pages.entrySet()) {
                if (pageEntry.getKey().a.run(url)) {
                    pagesLinkedTo.add(new LinksToEdge(pageEntry.getValue(), parameters));
                }
            }
        }



        Set<Automaton[]> postsTo = findValues(g, ann, "form", "action");
        // For input elements slot 0 holds the name value and slot 1 the type value, following the
        // order of the attribute names passed in.
        Set<Automaton[]> hiddenFields = findValues(g, ann, "input", "name", "type");
        Set<Automaton[]> selectBoxes = findValues(g, ann, "select", "name");

        Set<Automaton[]> clientState = new HashSet<Automaton[]>();
        clientState.addAll(hiddenFields);
        clientState.addAll(selectBoxes);

        // When the page has input or select elements but no form with an action, a form posting to
        // the page's own name is assumed.
        if (!clientState.isEmpty()) {
            boolean hasTarget = false;
            for (Automaton[] target : postsTo) {
                if (target[0] != null) hasTarget = true;
            }
            if (!hasTarget)
                postsTo.add(new Automaton[] {Automaton.makeString(currentPage.getName())});
        }
        Set<Form.Input> inputNames = new HashSet<Form.Input>();
        // Inputs with equal name automata are merged into one Form.Input. mightBeHidden is OR-ed
        // over type values that accept "hidden", but an entry with no type value (a select, or an
        // input without type) sets it back to false.
        for (Automaton[] clientStateEntry : clientState) {
            Form.Input input = null;
            Automaton name = clientStateEntry[0];
            if (name == null) continue;
            for (Form.Input existing : inputNames) {
                if (existing.name.equals(name)) {
                    input = existing;
                }
            }
            if (input == null) input = new Form.Input();
            input.name = name;
            if (clientStateEntry.length > 1 && clientStateEntry[1] != null) {
                input.mightBeHidden |= clientStateEntry[1].run("hidden");
            } else {
                input.mightBeHidden = false;
            }
            inputNames.add(input);
        }
        // Struts hidden fields reported by StrutsHiddenFieldAnalysis are added or merged as inputs
        // that are always marked as possibly hidden.
        if (settings.isStruts()) {
            StrutsHiddenFieldAnalysis.StrutsHiddenResult result = flowGraph.getResult(StrutsHiddenFieldAnalysis.class);
            if (result != null) {
                for (String hiddenField : result.getHiddenFields()) {
                    Form.Input input = null;
                    Automaton name = Automaton.makeString(hiddenField);
                    for (Form.Input existing : inputNames) {
                        if (existing.name.equals(name)) {
                            input = existing;
                        }
                    }
                    if (input == null) input = new Form.Input();
                    input.name = name;
                    input.mightBeHidden = true;
                    inputNames.add(input);
                }
            }
        }

        // Forms are keyed by their action automaton, so repeated actions share one Form. Each form
        // gets every input name found on the page, not only those inside it, and one SubmitEdge
        // for each page whose entry matches the action.
        HashMap<Automaton, Form> forms = new HashMap<Automaton, Form>();
        for (Automaton[] linkEntry : postsTo) {
            Automaton aLinksTo = linkEntry[0];
            if (aLinksTo == null) continue;
            Form form = forms.get(aLinksTo);
            if (form == null) {
                form = new Form(aLinksTo.getShortestExample(true));
            }
            form.addInputNames(inputNames);

            pagesLinkedTo.add(new IncludeEdge(form));
            forms.put(aLinksTo, form);
            for (Map.Entry<PageGraph.Entry, Page> pageEntry : pages.entrySet()) {
                if (pageEntry.getKey().matches(aLinksTo)) {
                    form.getEdges().add(new SubmitEdge(pageEntry.getValue()));
                }
            }
        }
        // Struts form actions go through the same steps as form action values and reuse a Form
        // already made for an equal action automaton.
        if (settings.isStruts()) {
            StrutsHiddenFieldAnalysis.StrutsHiddenResult result = flowGraph.getResult(StrutsHiddenFieldAnalysis.class);
            if (result != null) {
                for (String formAction : result.getFormActions()) {
                    Automaton aLinksTo = Automaton.makeString(formAction);

                    Form form = forms.get(aLinksTo);
                    if (form == null) {
                        form = new Form(aLinksTo.getShortestExample(true));
                    }
                    form.addInputNames(inputNames);

                    pagesLinkedTo.add(new IncludeEdge(form));
                    forms.put(aLinksTo, form);
                    for (Map.Entry<PageGraph.Entry, Page> pageEntry : pages.entrySet()) {
                        if (pageEntry.getKey().matches(aLinksTo)) {
                            form.getEdges().add(new SubmitEdge(pageEntry.getValue()));
                        }
                    }
                }
            }
        }

        // The full page graph is rewritten to graph.dot in the working directory each time a page
        // is analysed; a write failure is only printed.
        try {
            FileWriter fileWriter = new FileWriter("graph.dot");
            fileWriter.write(PageGraph.getInstance().toDot());
            fileWriter.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return g;
    }


    /**
     * Repeats annotate-and-chop until a pass splits nothing; a new annotator each round supplies
     * contexts for the nonterminals created in the round before.
     */
    private void chop(Grammar g, dk.brics.servletvalidator.AnalysisSettings settings) {
        boolean changed = true;
        while (changed) {

            GrammarAnnotator ann = new GrammarAnnotator(settings);
            ann.apply(g);
            NonTerminalChopper chopper = new NonTerminalChopper(ann);
            chopper.apply(g);
            changed = chopper.changed;
        }
    }

    /**
     * Returns one array per occurrence of elementName, where slot i holds an automaton for the
     * value of attributeName[i], or null if none was seen. In HTML mode element and attribute
     * names compare case-insensitively.
     */
    private Set<Automaton[]> findValues(Grammar g, GrammarAnnotator ann, String elementName, String ... attributeName) {
        //Collect the values of the given attributes on each matching element
        Set<Automaton[]> linksTo = new HashSet<Automaton[]>();

        LinkedList<AlphabetSymbol> symbols = new LinkedList<AlphabetSymbol>();
        for (NonTerminal nonTerminal : g.getV()) {
            for (Production production : g.getP().get(nonTerminal)) {
                Context previousContext = ann.getContext(production);
                boolean inTagName = false;
                Automaton[] values = new Automaton[attributeName.length];
                String interestingElement = "";
                int inInterestingValue = -1;
                // Only productions whose context is content serve as starting points, and each is
                // first expanded into terminal samples.
                if (ann.getContext(production) != Context.content)
                    continue;
                Set<List<Terminal>> sampleList = generateSampleToContent(production, null, Context.content, ann, true);
                for (List<Terminal> sample : sampleList) {
                    for (Terminal sampleSymbol : sample) {
                        Context context = ann.getContext(sampleSymbol);
                        if (sampleSymbol instanceof Terminal) {
                            // inTagName is set after a content-to-tag switch, so the symbol after
                            // that switch is tested as the element name; a match starts a fresh
                            // values array.
                            if (inTagName) {
                                if (sampleSymbol.getSymbol().equals(elementName) || fac.getSettings().isHtml() && sampleSymbol.getSymbol().equalsIgnoreCase(elementName)) {
                                    interestingElement = elementName;
                                    values = new Automaton[attributeName.length];
                                }
                                inTagName = false;
                            }
                        }
                        if (interestingElement.equals(elementName) || fac.getSettings().isHtml() && interestingElement.equalsIgnoreCase(elementName)) {
                            // An attribute-name terminal equal to a requested name picks the slot
                            // its value will fill.
                            if (context == Context.attrname) {
                                if (sampleSymbol instanceof Terminal) {
                                    for (int i = 0; i < attributeName.length; i++) {

                                        if (sampleSymbol.getSymbol().equals(attributeName[i]) || fac.getSettings().isHtml() && sampleSymbol.getSymbol().equalsIgnoreCase(attributeName[i])) {
                                            inInterestingValue = i;
                                        }
                                    }

                                }
                            } else if (inInterestingValue != -1) {
                                // Value symbols are collected, except an opening quote and an
                                // equals sign seen before any value symbol.
                                if (context == Context.attrvalDouble || context == Context.attrvalSingle || context == Context.htmlattrval) {
                                    if (!sampleSymbol.equals(XMLSyntaxConstants.attributeValDoubleStart)
                                            && !sampleSymbol.equals(XMLSyntaxConstants.attributeValSingleStart) &&
                                            !(sampleSymbol.equals(XMLSyntaxConstants.equals) && symbols.isEmpty()))
                                        symbols.add(sampleSymbol);
                                } else {
                                    // The first symbol outside the value contexts ends the value.
                                    // The collected symbols are concatenated, a terminal as its
                                    // literal text and an AnyTerminal as any string; other symbols
                                    // are left out with a warning.
                                    int entry = inInterestingValue;
                                    inInterestingValue = -1;
                                    NonTerminal valueNonTerminal = new NonTerminal();
                                    valueNonTerminal.addProduction(new Production(symbols));
                                    GrammarPrettyPrinter printer = new GrammarPrettyPrinter(new Grammar(valueNonTerminal));
                                    String dump = printer.print();
                                    log.debug(dump);
                                    LinkedList<Automaton> automatons = new LinkedList<Automaton>();
                                    for (AlphabetSymbol alpha : symbols) {
                                        if (alpha instanceof AnyTerminal) {
                                            automatons.add(Automaton.makeAnyString());
                                        } else if (alpha instanceof Terminal) {
                                            String symbol = ((Terminal) alpha).getSymbol();
                                            automatons.add(Automaton.makeString(symbol));
                                        }
                                        else {
                                            log.warn("Non constant name");
                                        }
                                    }
                                    Automaton value = Automaton.concatenate(automatons);
                                    log.debug(String.format("%s links to %s", fac.getPageName(), value.getShortestExample(true)));
                                    values[entry] = value;
                                    symbols = new LinkedList<AlphabetSymbol>();

                                }
                            }
                        }
                        if (previousContext == Context.content && context == Context.tag) {
                            inTagName = true;
                        }
                        // Leaving a tag back into content ends the element. The values array is
                        // recorded only for a matching element, so attributes missing from it stay
                        // null.
                        if ((previousContext == Context.tagWhiteSpace || previousContext == Context.tag) && context == Context.content) {
                            if (interestingElement.equals(elementName) || fac.getSettings().isHtml() && interestingElement.equalsIgnoreCase(elementName))
                                linksTo.add(values);
                            interestingElement = "";

                        }
                        previousContext = context;
                    }
                }
            }
        }
        return linksTo;
    }

    /**
     * Expands p into the set of terminal strings it can produce, combining every current string
     * with every alternative of each nonterminal. The in set is shared through the whole recursion
     * and never cleared, so a production already expanded anywhere in this call tree shows up as
     * an AnyTerminal instead, which bounds the depth.
     */
    private Set<List<Terminal>> generateSampleToContent(Production p, Set<Production> in, Context stopContext, GrammarAnnotator ann, boolean bottom) {
        if (in == null) in = new HashSet<Production>();
        in.add(p);
        Set<List<Terminal>> out = new HashSet<List<Terminal>>();
        out.add(new LinkedList<Terminal>());
        //loop trough symbols and replace nonterminals with sample from it.
        for (AlphabetSymbol symbol : p.getUs()) {
            if (symbol instanceof Terminal) {

                // Terminals extend the current lists in place, while nonterminals build new lists,
                // one per pair of current list and alternative sample, so the count can grow
                // multiplicatively. A nonterminal without productions leaves no strings at all.
                for (List<Terminal> terminals : out) {
                    terminals.add((Terminal) symbol);
                }
            } else {
                NonTerminal nonTerminal = (NonTerminal) symbol;
                Set<List<Terminal>> nOut = new HashSet<List<Terminal>>();
                for (List<Terminal> terminals : out) {
                    //create for each possible production
                    for (Production alternative : nonTerminal.getProductions()) {
                        if (!in.contains(alternative)) {
                            Set<List<Terminal>> pOut = generateSampleToContent(alternative, in, stopContext, ann, false);
                            for (List<Terminal> pTerminals : pOut) {
                                List<Terminal> nts = new LinkedList<Terminal>(terminals);
                                nts.addAll(pTerminals);
                                nOut.add(nts);
                            }
                        } else {
                            // already visited: stand in with an any-terminal
                            LinkedList<Terminal> newTerminals = new LinkedList<Terminal>(terminals);
                            newTerminals.add(new AnyTerminal());
                            nOut.add(newTerminals);

                        }
                    }
                }

                out = nOut;
            }

            // Nested expansions (bottom false) stop after the first symbol annotated with
            // stopContext and keep only the prefix up to it; the top-level call expands its
            // production fully.
            if (ann.getContext(symbol) == stopContext && !bottom) {
                break;
            }
        }
        return out;
    }


}
