package dk.brics.servletvalidator;

import dk.brics.string.external.Resolver;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import soot.options.Options;

/**
 * The settings of one analysis: where the web application lies, its web.xml and struts.xml, and
 * how output is checked.
 */
public class AnalysisSettings {

	/**
	 * The kinds of back-end analysis.
	 */
	public enum AnalysisType {
		flow
	}

	private File baseDir;
	private String webXMLPath;
	private WebXMLFile webXML;
	private StrutsXMLFile strutsXMLFile;
	private boolean html;
	private boolean ignoreEmpty;
	private AnalysisType analysisType;
	private List<Resolver> resolvers = new LinkedList<Resolver>();

	/**
	 * Points Soot's class path at this program's class path, after the JDK's.
	 */
	public AnalysisSettings() {
		Options.v().set_soot_classpath(System.getProperty("java.class.path"));
		Options.v().set_prepend_classpath(true);
	}

	public File getBaseDir() {
		return baseDir;
	}

	public void setBaseDir(File baseDir) {
		this.baseDir = baseDir;
	}

	/**
	 * @param path the web.xml, relative to the base directory
	 */
	public void setWebXML(String path) {
		this.webXMLPath = path;
		this.webXML = null;
	}

	/**
	 * The web.xml as read from the base directory, or null when none is set.
	 */
	public WebXMLFile getWebXML() {
		if (webXML == null && webXMLPath != null) {
			webXML = new WebXMLFile(new File(baseDir, webXMLPath));
		}
		return webXML;
	}

	public StrutsXMLFile getStrutsXMLFile() {
		return strutsXMLFile;
	}

	public void setStrutsXMLFile(StrutsXMLFile strutsXMLFile) {
		this.strutsXMLFile = strutsXMLFile;
	}

	public boolean isStruts() {
		return strutsXMLFile != null;
	}

	public boolean isHtml() {
		return html;
	}

	public void setHtml(boolean html) {
		this.html = html;
	}

	/**
	 * Whether "/>" ends a tag: in XML it does, in HTML it does not.
	 */
	public boolean isShortTag() {
		return !html;
	}

	public AnalysisType getAnalysisType() {
		return analysisType;
	}

	public void setAnalysisType(AnalysisType analysisType) {
		this.analysisType = analysisType;
	}

	public boolean isIgnoreEmpty() {
		return ignoreEmpty;
	}

	public void setIgnoreEmpty(boolean ignoreEmpty) {
		this.ignoreEmpty = ignoreEmpty;
	}

	public List<Resolver> getResolvers() {
		return resolvers;
	}
}
