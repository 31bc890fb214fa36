/*
 * Marks a source position by file name and line, compared by value so equal locations match in
 * hash maps and sets; a null file equals only another null file and hashes as zero.
 */
package dk.brics.servletvalidator;

/**
 * A place in the analysed source: a file and a line in it.
 */
public class CodeLocation {

	private String file;
	private int line;

	public CodeLocation(String file, int line) {
		this.file = file;
		this.line = line;
	}

	public String getFile() {
		return file;
	}

	public int getLine() {
		return line;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CodeLocation)) {
			return false;
		}
		CodeLocation that = (CodeLocation) o;
		return line == that.line && (file == null ? that.file == null : file.equals(that.file));
	}

	@Override
	public int hashCode() {
		return 31 * (file == null ? 0 : file.hashCode()) + line;
	}

	@Override
	public String toString() {
		return file + ":" + line;
	}
}
