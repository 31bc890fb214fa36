package dk.brics.servletvalidator.grammar;

import dk.brics.servletvalidator.CodeLocation;

/**
 * A piece of constant output text, with the place that prints it. Terminals are equal by their
 * text, so the XMLSyntaxConstants match any terminal of the same text. Each terminal can carry one
 * piece of data of an analysis, such as its context.
 */
public class Terminal extends AlphabetSymbol {

	private String symbol;
	private CodeLocation codeLocation;
	private Object data;

	public Terminal(String symbol) {
		this(symbol, null);
	}

	public Terminal(String symbol, CodeLocation codeLocation) {
		this.symbol = symbol;
		this.codeLocation = codeLocation;
	}

	/**
	 * A copy of t with its text and location, but no data.
	 */
	public Terminal(Terminal t) {
		this(t.symbol, t.codeLocation);
	}

	public String getSymbol() {
		return symbol;
	}

	public CodeLocation getCodeLocation() {
		return codeLocation;
	}

	public Object getData() {
		return data;
	}

	public <T> T setData(T data) {
		this.data = data;
		return data;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && symbol.equals(((Terminal) o).symbol);
	}

	@Override
	public int hashCode() {
		return symbol.hashCode();
	}

	@Override
	public String toString() {
		return symbol;
	}
}
