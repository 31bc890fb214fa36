/*
 * Runs a two-phase command-line analysis of a web application. Phase 1 (testMany) builds an
 * analysis factory for each JSP found under jspdir and each servlet listed in web.xml, runs each
 * one on its own thread with a time limit, and prints pass/fail per program. It then writes the
 * hidden-field summary held by PageGraph to data.hparams. Phase 2 reads that file back and, for
 * each Struts action or each JSP key of the summary, chains the information-flow,
 * heap-reachability, dependence and result analyses over the start methods, adding safe and unsafe
 * parameter counts to InteractionResultStats. The settings field and Soot's global Scene and
 * Options are shared by every analysis one runner starts.
 */
package dk.brics.webflow;

import dk.brics.automaton.Automaton;
import dk.brics.html.AbstractParser;
import dk.brics.servletvalidator.AnalysisFactory;
import dk.brics.servletvalidator.JspAnalysisFactory;
import dk.brics.servletvalidator.ServletAnalysisFactory;
import dk.brics.servletvalidator.StrutsXMLFile;
import dk.brics.servletvalidator.WebXMLFile;
import dk.brics.servletvalidator.exceptions.AnalysisException;
import dk.brics.servletvalidator.grammar.AnyTerminal;
import dk.brics.servletvalidator.grammar.Grammar;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;
import dk.brics.servletvalidator.tagform.GrammarAnnotator;
import dk.brics.string.StringAnalysis;
import dk.brics.string.external.Resolver;
import dk.brics.webflow.struts.StrutsParameterSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.options.Options;

public class AnalysisRunner {

    /**
     * Passed to every analysis this runner builds; testStruts overwrites its Struts file on each
     * action.
     */
    private dk.brics.servletvalidator.AnalysisSettings settings;

    private static Logger log = Logger.getLogger(AnalysisRunner.class);

    public AnalysisRunner(dk.brics.servletvalidator.AnalysisSettings settings) {
        this.settings = settings;
    }

    /**
     * Arguments are key=value pairs in any order, and a later duplicate overrides an earlier one,
     * e.g. "basedir=app webXML=WEB-INF/web.xml phase=1". basedir, webXML and phase are required,
     * while jspdir and strutsXML are optional.
     */
    public static void main(String[] args) throws IOException,
            InterruptedException, ClassNotFoundException {
        // Set before any class is loaded: whole-program mode, with classes missing from the class
        // path allowed as phantom classes.
        Options.v().set_whole_program(true);
        Options.v().set_allow_phantom_refs(true);
        dk.brics.servletvalidator.AnalysisSettings settings = new dk.brics.servletvalidator.AnalysisSettings();
        BasicConfigurator.configure();
        Logger.getLogger("dk.brics.string").setLevel(Level.WARN);
        String basedir = null, webXML = null, jspDirS = null, strutsXML = null;
        int phase = -1;
        for (String arg : args) {
            if (arg.startsWith("basedir=")) {
                basedir = arg.substring("basedir=".length());
            }
            if (arg.startsWith("jspdir=")) {
                jspDirS = arg.substring("jspdir=".length());
            }
            if (arg.startsWith("webXML=")) {
                webXML = arg.substring("webXML=".length());
            }
            if (arg.startsWith("strutsXML=")) {
                strutsXML = arg.substring("strutsXML=".length());
            }
            // Only the exact strings "phase=1" and "phase=2" count; anything else leaves phase at
            // -1, and the usage message is logged.
            if (arg.equals("phase=1"))
                phase = 1;
            if (arg.equals("phase=2"))
                phase = 2;
        }
        if (basedir == null || webXML == null || phase == -1) {
            log.error("Usage: java dk.brics.webflow.AnalysisRunner basedir=dir jspdir=dir webXML=file strutsXML=file phase={1,2}");
            return;
        }
        // Here the Struts path is taken relative to the working directory, while testMany resolves
        // the same string against basedir.
        if (strutsXML != null) {
            settings.setStrutsXMLFile(new StrutsXMLFile(new File(strutsXML)));
        }

        if (phase == 1) {
            AnalysisRunner runner = new AnalysisRunner(settings);
            Logger.getLogger(FlowGraphAnalysis.class).setLevel(Level.INFO);
            runner.testMany(basedir, jspDirS, webXML, dk.brics.servletvalidator.AnalysisSettings.AnalysisType.flow,
                    strutsXML);
        	// Read only after testMany has returned, so every analysis has either finished or been
        	// stopped. Java serialization needs every Automaton in the map to be serializable.
        	PageGraph instance = PageGraph.getInstance();
        	Map<String, Set<Automaton>> hiddenFieldSummary = instance.getHiddenFieldSummary();
            System.out.println(instance.toDot());
            // The name is fixed and relative to the working directory; phase 2 reads the same
            // name.
            FileOutputStream fout = new FileOutputStream("data.hparams");
            ObjectOutputStream out = new ObjectOutputStream(fout);
            out.writeObject(hiddenFieldSummary);
            out.close();
            fout.close();
            System.out.println("Wrote parameter information to data.hparams");
        }

        if (phase == 2) {
            AnalysisRunner runner = new AnalysisRunner(settings);
            // Soot's basic classes are loaded before any action or JSP class is loaded with
            // loadClassAndSupport.
            Scene.v().loadBasicClasses();
            String name = "data.hparams";
            Map<String, Set<Automaton>> hiddenFieldSummary = runner
                    .loadHiddenFieldSummary(name);
			// These two objects reach only the Struts branch; the JSP branch creates its own fresh
			// transfer objects.
			InformationFlowFunctionTransfers functionTransfers = new InformationFlowFunctionTransfers();

			GlobalStateResultFunctionTransfers cTransfers = new GlobalStateResultFunctionTransfers();

            // With a Struts file, its actions are analysed; otherwise the summary keys ending in
            // .jsp are.
            if (strutsXML != null) {
                runner.testStruts(new StrutsXMLFile(new File(strutsXML)),
                        hiddenFieldSummary, functionTransfers, cTransfers);
            } else {
                InteractionResultStats stats = new InteractionResultStats();
                runner.analyseJSPs(hiddenFieldSummary, basedir, stats,
                        new InformationFlowFunctionTransfers(),
                        new GlobalStateResultFunctionTransfers());
                System.out.println(stats);
            }
        }
    }

    /**
     * Reads one serialized object from the named file. The generic cast is unchecked, so only the
     * Map type is checked here, and wrong element types fail later where they are used. A
     * serialized null is returned as null without logging. The logged "names" value counts
     * distinct automata across all keys, while "size" counts them per key. For example, {a:{x,y},
     * b:{x}} logs names = 2 and size = 3.
     */
    public Map<String, Set<Automaton>> loadHiddenFieldSummary(String name)
            throws IOException, ClassNotFoundException {

        ObjectInputStream in = new ObjectInputStream(new FileInputStream(name));
        Map<String, Set<Automaton>> hiddenFieldSummary = (Map<String, Set<Automaton>>) in
                .readObject();
        in.close();

        if (hiddenFieldSummary != null) {
                int hiddenFields = 0;
                Set<Automaton> hiddenFieldNames = new HashSet<Automaton>();
                for (Set<Automaton> hs : hiddenFieldSummary.values()) {
                    hiddenFields += hs.size();
                    hiddenFieldNames.addAll(hs);
                }
                log.info(String.format("Hidden fields, names = %s, size = %s", hiddenFieldNames.size(), hiddenFields));
            }
        return hiddenFieldSummary;

    }

    /**
     * Uses fresh transfer objects for this run.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void testStruts(StrutsXMLFile f,
            Map<String, Set<Automaton>> hiddenFieldSummary) {
        testStruts(f, hiddenFieldSummary,
                new InformationFlowFunctionTransfers(),
                new GlobalStateResultFunctionTransfers());
    }

    /**
     * Each action is analysed only if its class resolves, parameter data is known for it and it is
     * not protected. Every method of the action that mayExecute accepts goes through the full
     * analysis chain. The safe and unsafe parameter totals are added once per action, after all of
     * its methods. One stats object collects every action and is printed at the end.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void testStruts(StrutsXMLFile f,
            Map<String, Set<Automaton>> hiddenFieldSummary, final InformationFlowFunctionTransfers functionTransfers,
			GlobalStateResultFunctionTransfers cTransfers) {
        InteractionResultStats stats = new InteractionResultStats();
        int count = 0;
        for (StrutsXMLFile.StrutsAction a : f.getActions()) {
			// Cleared once per action, before any of its methods is analysed.
			InformationFlowResultAnalysis.resetReported();

        	// count starts at 0, so the first action is logged as "0 of N".
        	log.info(String.format("Analyzing %s (%s of %s)", a, count++, f.getActions().size()));
            Class<?> actionClass = a.getActionClass();
            if (actionClass == null) {
                continue;
            }
            // Registered as a basic class before loadClassAndSupport loads it together with the
            // classes it depends on.
            Scene.v().addBasicClass(actionClass.getName());
            SootClass sootClass = Scene.v().loadClassAndSupport(
                    actionClass.getName());
            Set<Automaton> interactionStateParameters = null;
            settings.setStrutsXMLFile(f);

            // The action name is looked up first and the action path second, so phase-1 data keyed
            // by either is found.
            if (hiddenFieldSummary != null) {
                interactionStateParameters = hiddenFieldSummary.get(a
                        .getActionName());

                if (interactionStateParameters == null) {
                    interactionStateParameters = hiddenFieldSummary.get(a
                            .getActionPath());
                }
            }
            if (interactionStateParameters == null) {
                log.warn(String
                        .format("No client state parameter data known for action %s. Skipping.",
                                a));
                continue;
            }
			// Checked against the action name only, not the path.
			if (functionTransfers.getProtectedPages().contains(a.getActionName())) {
				log.info("Page is marked as protected. Skipping");
				continue;
			}
            ClientStateSourceDefinition clientStateSourceDefinition = new ClientStateSourceDefinition(
                    interactionStateParameters, settings);
            clientStateSourceDefinition
                    .setParameterSource(new StrutsParameterSource(actionClass));
            // One points-to analysis per action, shared by the information-flow and
            // heap-reachability analyses of all its executed methods.
            PointsToAnalysis pointsToAnalysis = new PointsToAnalysis(settings);
            for (SootMethod method : sootClass.getMethods()) {
                if (a.mayExecute(method)) {
                    log.info("Analyzing method " + method);

                    // Order matters: the result analysis takes inf and inf.getFieldValues(), so
                    // inf must run first. Heap reachability reuses the points-to state filled in
                    // by inf.
                    InformationFlowAnalysis<ClientStateSourceDefinition.ClientStateSource> inf = new InformationFlowAnalysis<ClientStateSourceDefinition.ClientStateSource>(
                            functionTransfers, settings,
                            clientStateSourceDefinition, pointsToAnalysis);
                    inf.analyze(method);
                    HeapReachabilityAnalysis app = new HeapReachabilityAnalysis(
                            settings, pointsToAnalysis);
                    app.analyze();

                    // Its analysis runs, but its object is not passed to the analyses that follow.
                    InterfaceInferencer intinf = new InterfaceInferencer();
                    intinf.analyze(method);

                    DependenceAnalysis depan = new DependenceAnalysis();
                    depan.analyze(method);
                    InformationFlowResultAnalysis<ClientStateSourceDefinition.ClientStateSource> inter = new InformationFlowResultAnalysis<ClientStateSourceDefinition.ClientStateSource>(
                            depan, app, inf, cTransfers, settings,
                            functionTransfers, inf.getFieldValues());
                    inter.setStats(stats);
                    inter.analyze(method);
                }
            }
            // Unsafe means the action's parameters minus the safe ones. For example, parameters
            // {p,q,r} with safe {q} add 1 to safeParameters, {p,r} to unSafeParameterNames and 3
            // to parameters.
            Set<Automaton> safeParameterNames = clientStateSourceDefinition
                    .getSafeParameterNames();
            stats.safeParameters += safeParameterNames.size();
            HashSet<Automaton> unsafe = new HashSet<Automaton>(interactionStateParameters);
            unsafe.removeAll(safeParameterNames);
            stats.unSafeParameterNames.addAll(unsafe);
            stats.parameters += interactionStateParameters.size();
            stats.parameterNames.addAll(interactionStateParameters);
        }
        System.out.println(stats);
    }

    /**
     * Each JSP key of the summary is analysed on its own thread, which is joined for at most
     * 900000 ms (15 minutes) and stopped if still running. The progress counter n also counts keys
     * that are skipped for not ending in .jsp. Any exception inside a worker is logged, and the
     * loop moves on to the next file.
     */
    public void analyseJSPs(
            final Map<String, Set<Automaton>> hiddenFieldSummary, final String base,
            final InteractionResultStats stats,
            final InformationFlowFunctionTransfers transfers,
            final GlobalStateResultFunctionTransfers cTransfers) {
        Set<String> files = hiddenFieldSummary.keySet();
        int n = 1;
        for (final String file : files) {
			InformationFlowResultAnalysis.resetReported();

            System.out.println(String.format("Analyzing file %s of %s", n++,
                    files.size()));
            if (!file.endsWith(".jsp")) {
                continue;
            }
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        Set<Automaton> interactionStateParameters = hiddenFieldSummary
                                .get(file);
                        log.info("Client state parameters: "
                                + interactionStateParameters);
                        // A JSP with no parameters, or with an empty set of them, is skipped
                        // before any class loading.
                        if (interactionStateParameters == null
                                || interactionStateParameters.isEmpty()) {
                            log.info("Hidden field summary is null. Skipping "
                                    + file);
                            return;
                        }
                        log.info("Analyzing " + file);
                        HashSet<Automaton> leftOut = new HashSet<Automaton>();
                        // loadJSPClass must run before getClassToAnalyse, and the base directory
                        // must be set before it.
                        JspAnalysisFactory fac = new JspAnalysisFactory(file);
                        fac.getSettings().setBaseDir(new File(base));
                        fac.loadJSPClass();
                        Class<?> classToAnalyse = fac.getClassToAnalyse();
                        SootClass sootClass = Scene.v().loadClassAndSupport(
                                classToAnalyse.getName());
                        Scene.v().loadClassAndSupport(Collection.class.getName());
                        Scene.v().loadClassAndSupport(Iterator.class.getName());
                        Options.v().set_allow_phantom_refs(true);

                        PointsToAnalysis pointsToAnalysis = new PointsToAnalysis(
                                settings);

                        // Soot's getMethodByName throws when no method or more than one method has
                        // that name; the catch below logs it.
                        SootMethod byName = sootClass.getMethodByName(fac
                                .getStartMethodName());

                        ClientStateSourceDefinition clientStateSourceDefinition = new ClientStateSourceDefinition(
                                interactionStateParameters, settings);
                        InformationFlowAnalysis<ClientStateSourceDefinition.ClientStateSource> inf = new InformationFlowAnalysis<ClientStateSourceDefinition.ClientStateSource>(
                                transfers, settings,
                                clientStateSourceDefinition, pointsToAnalysis);

                        inf.analyze(byName);
                        HeapReachabilityAnalysis app = new HeapReachabilityAnalysis(
                                settings, pointsToAnalysis);
                        app.analyze();

                        DependenceAnalysis depan = new DependenceAnalysis();
                        depan.analyze(byName);

                        InformationFlowResultAnalysis<ClientStateSourceDefinition.ClientStateSource> inter = new InformationFlowResultAnalysis<ClientStateSourceDefinition.ClientStateSource>(
                                depan, app, inf, cTransfers, settings,
                                transfers, inf.getFieldValues());
                        inter.setStats(stats);
                        inter.analyze(byName);

                        Set<Automaton> safeParameterNames = clientStateSourceDefinition
                                .getSafeParameterNames();
                        safeParameterNames.addAll(leftOut);
                        stats.safeParameters += safeParameterNames.size();
                        HashSet<Automaton> unsafe = new HashSet<Automaton>(
                                interactionStateParameters);
                        unsafe.removeAll(safeParameterNames);
                        stats.unSafeParameterNames.addAll(unsafe);
                        stats.parameters += interactionStateParameters.size();
                        stats.parameterNames
                                .addAll(interactionStateParameters);
                        // Reached only when nothing was thrown; a JSP whose analysis failed leaves
                        // its class in the Scene.
                        Scene.v().removeClass(sootClass);

                    } catch (Exception e) {
                        log.error(e);

                    }
                }
            };
            t.start();
            try {
                // If the waiting thread is interrupted, the trace is printed and the isAlive check
                // still follows.
                t.join(900000);

            } catch (InterruptedException e) {

                e.printStackTrace();
            }
            if (t.isAlive()) {
                // Thread.stop raises ThreadDeath inside the worker; it is an Error, so the
                // worker's catch of Exception does not take it.
                t.stop();
                log.warn("Stopped analysis of " + file);
            }

        }
    }

    /**
     * One entry per analysed program, written by analyze and read by the summary in testMany.
     */
    private class Data {
        boolean passed;
        long time;
    }

    /**
     * Subdirectories are searched recursively. No directory (null), a missing one or one that
     * cannot be read has no JSPs, as listFiles returns null for it.
     */
    public Set<File> getJSPFiles(File jspBase) {
        Set<File> jsps = new HashSet<File>();
        File[] files = jspBase == null ? null : jspBase.listFiles();
        if (files == null) {
            return jsps;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                jsps.addAll(getJSPFiles(f));
            }
            if (f.isFile() && f.getName().endsWith(".jsp")) {
                jsps.add(f);
            }
        }
        return jsps;
    }

    /**
     * Runs without a Struts file.
     */
    public void testMany(String basedir, String jspDirS, String webXML,
            dk.brics.servletvalidator.AnalysisSettings.AnalysisType analysisType) throws InterruptedException, IOException {
        testMany(basedir, jspDirS, webXML, analysisType, null);
    }

    /**
     * Copies the chosen web.xml into WEB-INF, resets static counters, and analyses every JSP under
     * jspDirS and then every servlet of web.xml. Each program runs through analyze, and the method
     * ends by printing per-program results and totals.
     */
    public void testMany(String basedir, String jspDirS, String webXML,
            dk.brics.servletvalidator.AnalysisSettings.AnalysisType analysisType, String strutsFile)
            throws InterruptedException, IOException {
        final Map<String, Data> programs;
        File webXMLFile;
        if (webXML != null) {
            webXMLFile = new File(basedir, webXML);
            // an alternate web.xml is copied to WEB-INF/web.xml
            File webXMLFileC = new File(basedir, "/WEB-INF/web.xml");
            // Canonical paths are compared because FileOutputStream empties its target before
            // anything is read; copying WEB-INF/web.xml onto itself, even under another spelling,
            // would leave it empty.
            if (!webXMLFileC.getCanonicalPath().equals(
                    webXMLFile.getCanonicalPath())) {
                webXMLFileC.getParentFile().mkdirs();
                // createNewFile does nothing if the file exists; the stream below overwrites it
                // either way.
                webXMLFileC.createNewFile();

                FileInputStream in = new FileInputStream(webXMLFile);
                FileOutputStream out = new FileOutputStream(webXMLFileC);

                byte[] buf = new byte[1024];
                int length;
                while ((length = in.read(buf)) != -1) {
                    out.write(buf, 0, length);
                }
                in.close();
                out.close();
            }
        } else {
            webXMLFile = null;
        }

        // Static counters are reset so the totals printed at the end cover only this run.
        AnyTerminal.num = 0;
        Logger.getRootLogger().setLevel(Level.ERROR);
        AbstractParser.time = 0;
        File baseDir = new File(basedir);
        // Without a jspdir, as with a missing one, no JSP is analysed, only the servlets of web.xml.
        File jspDir = jspDirS == null ? null : new File(baseDir, jspDirS);
        if (jspDir != null && !jspDir.exists()) {
            log.error("No such directory: " + jspDir.getCanonicalPath());
        }
        programs = new HashMap<String, Data>();
        long astart = System.currentTimeMillis();
        for (File jsp : getJSPFiles(jspDir)) {
            // The JSP name is its canonical path with the canonical basedir cut off, e.g. basedir
            // /app and JSP /app/pages/a.jsp give "/pages/a.jsp", with the leading separator kept.
            JspAnalysisFactory fac = new JspAnalysisFactory(jsp
                    .getCanonicalPath().substring(
                            baseDir.getCanonicalPath().length()));
            fac.getSettings().setBaseDir(baseDir);
            fac.getSettings().setWebXML(webXML);
            fac.getSettings().setHtml(true);
            fac.getSettings().setAnalysisType(analysisType);
            if (strutsFile != null) {
                fac.getSettings().setStrutsXMLFile(
                        new StrutsXMLFile(new File(basedir, strutsFile)));
            }
            analyze(fac, programs, jsp.getPath());
        }

        WebXMLFile xmlf = new WebXMLFile(webXMLFile);
        for (Class<? extends HttpServlet> servlet : xmlf.getServlets().values()) {
            ServletAnalysisFactory fac = new ServletAnalysisFactory(servlet);
            fac.getSettings().setBaseDir(baseDir);
            fac.getSettings().setWebXML(webXML);
            fac.getSettings().setHtml(true);
            fac.getSettings().setAnalysisType(analysisType);
            Class<?> servletClass = fac.getClassToAnalyse();
            if (servletClass != null) {
                // The loop takes the first declared method, in getDeclaredMethods order, named
                // service, doPost or doGet. That order is unspecified, so a servlet declaring both
                // doGet and doPost may start at either. Inherited methods are not seen; if none
                // match, the factory keeps its own start method.
                for (Method m : servletClass.getDeclaredMethods()) {
                    if (m.getName().equals("service")) {
                        fac.setStartMethodName("service");
                        break;
                    }
                    if (m.getName().equals("doPost")) {
                        fac.setStartMethodName("doPost");
                        break;
                    }
                    if (m.getName().equals("doGet")) {
                        fac.setStartMethodName("doGet");
                        break;
                    }
                }
                // Set only for servlets, not for JSPs.
                fac.getSettings().setIgnoreEmpty(true);
                analyze(fac, programs, servlet.getCanonicalName());
            }
        }

        // Programs whose analysis threw something other than AnalysisException were removed and
        // are not counted. Stopped ones stay in the map and count as failed.
        int passed = 0, failed = 0;
        for (String s : programs.keySet()) {
            Data d = programs.get(s);
            System.out.printf("%s : %s validation after %s milliseconds", s,
                    d.passed ? "passed" : "failed", d.time);
            System.out.println();
            if (d.passed) {
                passed++;
            } else {
                failed++;
            }
        }
        System.out.printf("Result: %s passed, %s failed", passed, failed);
        System.out.println();
        System.out.printf("Full analysis took %s ms, parser: %s",
                System.currentTimeMillis() - astart, AbstractParser.time);
        System.out.println("Any: " + AnyTerminal.num);
        System.out.println();
        System.out.println();

    }

    /**
     * Runs fac.analyze on a new thread joined for at most 1500000 ms (25 minutes). The thread
     * records the outcome in a Data entry of programs keyed by name, and the thread is stopped if
     * still running. Settings' resolvers are added to StringAnalysis on every call.
     */
    @SuppressWarnings("deprecation")
    private void analyze(final AnalysisFactory fac,
            final Map<String, Data> programs, final String name)
            throws InterruptedException, IOException {
        for (Resolver r : settings.getResolvers()) {
            StringAnalysis.addResolver(r);
        }
        final Data d = new Data();
        final long start = System.currentTimeMillis();
        Thread t = new Thread(new Runnable() {

            public void run() {
                System.out.println("Analyzing " + name);
                // Added before analysing, so a program that times out still appears, with passed
                // false.
                programs.put(name, d);
                long start = System.currentTimeMillis();
                Grammar g = null;
                try {
                    boolean done = false;
                    // A FailedToAnnotateException is swallowed and the whole analysis reruns. A
                    // run that keeps failing this way ends only through the timeout.
                    while (!done) {
                        try {
                            g = fac.analyze();
                            done = true;
                        } catch (GrammarAnnotator.FailedToAnnotateException e) {
                        }
                    }
                    // Reached only when analyze returned. An AnalysisException leaves passed false
                    // but keeps the entry.
                    d.passed = true;
                } catch (AnalysisException e) {
                    log.error(e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    programs.remove(name);
                } finally {
                    if (g != null) {
                        Map<NonTerminal, Collection<Production>> map = g
                                .getP();
                        int p = 0;
                        for (NonTerminal n : map.keySet()) {
                            p += map.get(n).size();
                        }

                    }
                    System.out.println(String.format(
                            "Analyzed %s in %s milliseconds",
                            name,
                            System.currentTimeMillis() - start));

                }
            }
        });
        t.start();
        t.join(1500000);
        if (t.isAlive()) {
            t.stop();
            System.out.println("Stopped analysis of " + name);
        }
        // Measured from before the thread started, so it includes the waiting. The inner start
        // only feeds the printed message.
        d.time = System.currentTimeMillis() - start;
    }

}
