package dk.brics.servletvalidator;

import dk.brics.servletvalidator.exceptions.AnalysisException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.apache.jasper.JspC;
import org.apache.jasper.compiler.JspUtil;
import org.apache.tools.ant.BuildException;

import soot.Scene;

/**
 * The analysis of a JSP: Jasper compiles it into a folder of its own, which is added to Soot's
 * class path, and its _jspService is analysed.
 */
public class JspAnalysisFactory extends AnalysisFactory {

	private String jspFileName;

	private Class<?> jspClass;

	/**
	 * @param jspFileName the JSP, relative to the base directory, such as "/pages/a.jsp"
	 */
	public JspAnalysisFactory(String jspFileName) {
		this.jspFileName = jspFileName;
		setStartMethodName("_jspService");
	}

	public String getJspFileName() {
		return jspFileName;
	}

	@Override
	public String getPageName() {
		return jspFileName;
	}

	@Override
	public Class<?> getClassToAnalyse() {
		if (jspClass == null) {
			loadJSPClass();
		}
		return jspClass;
	}

	/**
	 * Compiles the JSP with Jasper into a new folder and loads the class from there.
	 */
	public void loadJSPClass() {
		File jsp = new File(getSettings().getBaseDir(), jspFileName);
		try {
			File out = Files.createTempDirectory("jsp").toFile();
			JspC jspc = new JspC();
			jspc.setUriroot(getSettings().getBaseDir().getPath());
			jspc.setOutputDir(out.getPath());
			jspc.setJspFiles(jsp.getAbsolutePath());
			jspc.setCompile(true);
			jspc.execute();
			// extendSootClassPath would drop Soot's own class path if it was not computed yet.
			Scene.v().setSootClassPath(Scene.v().getSootClassPath() + File.pathSeparator + out.getPath());
			ClassLoader loader = new URLClassLoader(new URL[] { out.toURI().toURL() }, getClass().getClassLoader());
			jspClass = Class.forName(getClassName(), false, loader);
		} catch (BuildException e) {
			throw new AnalysisException("Could not compile " + jsp + ": " + e.getMessage(), e, null);
		} catch (IOException e) {
			throw new AnalysisException("Could not compile " + jsp, e, null);
		} catch (ClassNotFoundException e) {
			throw new AnalysisException("Could not load the class of " + jsp, e, null);
		}
	}

	/**
	 * The name that Jasper gives the class: its package follows the JSP's folder.
	 */
	private String getClassName() {
		String uri = jspFileName.replace(File.separatorChar, '/');
		uri = uri.startsWith("/") ? uri : "/" + uri;
		int slash = uri.lastIndexOf('/');
		String pkg = "org.apache.jsp" + (slash > 0 ? "." + JspUtil.makeJavaPackage(uri.substring(1, slash)) : "");
		return pkg + "." + JspUtil.makeJavaIdentifier(uri.substring(slash + 1));
	}
}
