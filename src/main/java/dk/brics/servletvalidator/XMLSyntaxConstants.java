/*
 * Shared Terminal instances for the fixed pieces of XML markup: tag delimiters, quotes,
 * attribute-value openers, whitespace, and comment and declaration markers. Grammar code compares
 * symbols against these with equals.
 */
package dk.brics.servletvalidator;

import dk.brics.servletvalidator.grammar.Terminal;

/**
 * Grammar terminals for XML code fragments.
 */
public interface XMLSyntaxConstants {

	public static Terminal slash = new Terminal("/");
	public static Terminal lt = new Terminal("<");
	public static Terminal gt = new Terminal(">");
	public static Terminal quot = new Terminal("\"");
	public static Terminal singleQuot = new Terminal("'");
	public static Terminal endStart = new Terminal("</");
	public static Terminal shortEnd = new Terminal("/>");
	public static Terminal equals = new Terminal("=");
	/**
	 * Holds the equals sign and the opening quote as one token, separate from equals followed by
	 * quot.
	 */
	public static Terminal attributeValDoubleStart = new Terminal("=\"");
	public static Terminal attributeValSingleStart = new Terminal("='");
	public static Terminal space = new Terminal(" ");
	public static Terminal newLine = new Terminal("\n");
	public static Terminal comment = new Terminal("--");
	public static Terminal special = new Terminal("<!");
	
	
	
}
