/*
 * Builds the front-end analysis of a file read from disk, without analysing any class. Its grammar
 * has one start nonterminal with one production, a single terminal that holds the whole file text
 * decoded as UTF-8. The page name is the file path, which also locates that terminal.
 */
package dk.brics.servletvalidator;

import dk.brics.servletvalidator.exceptions.AnalysisException;
import dk.brics.servletvalidator.grammar.Grammar;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;
import dk.brics.servletvalidator.grammar.Terminal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

/**
 * The analysis of a static file: its grammar prints the file's text.
 */
public class StaticFileAnalysisFactory extends AnalysisFactory {

	private File dataFile;

	public StaticFileAnalysisFactory(File dataFile) {
		this.dataFile = dataFile;
	}

	public File getDataFile() {
		return dataFile;
	}

	/**
	 * None: no class prints a static file.
	 */
	@Override
	public Class<?> getClassToAnalyse() {
		return null;
	}

	@Override
	public String getPageName() {
		return dataFile.getPath();
	}

	@Override
	protected FrontEndAnalysis runFrontEnd() {
		String text;
		try {
			// Reads the whole file at once. Any read failure becomes an AnalysisException with no
			// code location, with the IOException kept as its cause.
			text = new String(Files.readAllBytes(dataFile.toPath()), "UTF-8");
		} catch (IOException e) {
			throw new AnalysisException("Could not read " + dataFile, e, null);
		}
		NonTerminal start = new NonTerminal();
		// Every problem found in this text is reported at the same location, the file path with 1,
		// however long the file is.
		start.addProduction(new Production(Collections.singletonList(new Terminal(text, new CodeLocation(getPageName(), 1)))));
		return new FrontEndAnalysis(getSettings(), new Grammar(start));
	}
}
