package dk.brics.dtd;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reads the element declarations of an SGML DTD. It handles parameter entities, marked sections
 * (INCLUDE, IGNORE), comments, element declarations with name groups, omission flags, model groups
 * or declared content (EMPTY, CDATA), inclusions and exclusions. Attribute lists are skipped, and
 * so are references to external entities (the character entity sets).
 */
public class Parser {

	private static Logger log = Logger.getLogger(Parser.class);

	private String text;

	private int pos;

	/**
	 * Replacement text of each internal parameter entity; the first declaration of a name counts.
	 */
	private Map<String, String> entities = new HashMap<String, String>();

	private DTD dtd = new DTD();

	/**
	 * Tokens of the declaration being read, and the index of the next one.
	 */
	private List<String> tokens;

	private int next;

	private Parser(String text) {
		this.text = text;
	}

	/**
	 * Reads a DTD.
	 * 
	 * @throws IOException when it cannot be read or is not a DTD that this parser understands
	 */
	public static DTD parseDTD(Reader reader) throws IOException {
		StringBuilder b = new StringBuilder();
		char[] buf = new char[8192];
		int n;
		while ((n = reader.read(buf)) != -1) {
			b.append(buf, 0, n);
		}
		reader.close();
		Parser parser = new Parser(b.toString());
		parser.parse();
		log.debug("Read " + parser.dtd.getElementDeclarations().size() + " element declarations");
		return parser.dtd;
	}

	private void parse() throws IOException {
		int openSections = 0;
		while (true) {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
			if (pos == text.length()) {
				break;
			}
			if (text.startsWith("<![", pos)) {
				int open = text.indexOf('[', pos + 3);
				if (open < 0) {
					throw error("Marked section without [");
				}
				List<String> keywords = tokenize(text.substring(pos + 3, open));
				pos = open + 1;
				if (keywords.contains("IGNORE")) {
					skipIgnoredSection();
				} else {
					openSections++;
				}
			} else if (text.startsWith("]]>", pos)) {
				if (openSections == 0) {
					throw error("]]> outside a marked section");
				}
				openSections--;
				pos += 3;
			} else if (text.startsWith("<!", pos)) {
				pos += 2;
				declaration(readDeclaration());
			} else if (text.charAt(pos) == '%') {
				// A reference to an external entity set: skipped with its name and ';'.
				pos = nameEnd(text, pos + 1);
				if (pos < text.length() && text.charAt(pos) == ';') {
					pos++;
				}
			} else {
				throw error("Unexpected text");
			}
		}
		if (openSections != 0) {
			throw error("Marked section not closed");
		}
	}

	private IOException error(String message) {
		int line = 1;
		for (int i = 0; i < pos && i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				line++;
			}
		}
		return new IOException(message + " in DTD at line " + line);
	}

	/**
	 * Skips an IGNORE marked section, with the marked sections nested in it, up to its ]]>.
	 */
	private void skipIgnoredSection() throws IOException {
		int depth = 1;
		while (depth > 0) {
			int open = text.indexOf("<![", pos);
			int close = text.indexOf("]]>", pos);
			if (close < 0) {
				throw error("Marked section not closed");
			}
			if (open >= 0 && open < close) {
				depth++;
				pos = open + 3;
			} else {
				depth--;
				pos = close + 3;
			}
		}
	}

	/**
	 * Reads a markup declaration after its "&lt;!" up to its "&gt;", leaving out its comments.
	 */
	private String readDeclaration() throws IOException {
		StringBuilder b = new StringBuilder();
		while (true) {
			if (pos >= text.length()) {
				throw error("Declaration not closed");
			}
			char c = text.charAt(pos);
			if (text.startsWith("--", pos)) {
				int end = text.indexOf("--", pos + 2);
				if (end < 0) {
					throw error("Comment not closed");
				}
				pos = end + 2;
				b.append(' ');
			} else if (c == '"' || c == '\'') {
				int end = text.indexOf(c, pos + 1);
				if (end < 0) {
					throw error("Literal not closed");
				}
				b.append(text, pos, end + 1);
				pos = end + 1;
			} else if (c == '>') {
				pos++;
				return b.toString();
			} else {
				b.append(c);
				pos++;
			}
		}
	}

	private void declaration(String body) throws IOException {
		String trimmed = body.trim();
		if (trimmed.length() == 0 || trimmed.startsWith("ATTLIST")) {
			return;
		}
		tokens = tokenize(body);
		next = 0;
		String keyword = take();
		if (keyword.equals("ENTITY")) {
			entity();
		} else if (keyword.equals("ELEMENT")) {
			element();
		} else {
			throw error("Unknown declaration " + keyword);
		}
	}

	/**
	 * A parameter entity: an internal one keeps its literal; external ones and general entities
	 * are skipped.
	 */
	private void entity() throws IOException {
		if (!peek().equals("%")) {
			return;
		}
		take();
		String name = take();
		String value = take();
		if ((value.startsWith("\"") || value.startsWith("'")) && !entities.containsKey(name)) {
			entities.put(name, value.substring(1, value.length() - 1));
		}
	}

	private void element() throws IOException {
		List<String> names = new ArrayList<String>();
		if (peek().equals("(")) {
			names = nameGroup("(");
		} else {
			names.add(take().toUpperCase());
		}
		boolean startOptional = false;
		boolean endOptional = false;
		if (isOmissionFlag(peek()) && next + 1 < tokens.size() && isOmissionFlag(tokens.get(next + 1))) {
			startOptional = take().equalsIgnoreCase("O");
			endOptional = take().equalsIgnoreCase("O");
		}
		ContentModel model = null;
		String content = peek();
		if (content.equals("(")) {
			model = group();
		} else if (content.equals("EMPTY") || content.equals("CDATA")) {
			take();
		} else {
			throw error("Unknown content " + content + " of " + names);
		}
		List<String> exclusions = Collections.emptyList();
		List<String> inclusions = Collections.emptyList();
		if (peek().equals("-(")) {
			exclusions = nameGroup("-(");
		}
		if (peek().equals("+(")) {
			inclusions = nameGroup("+(");
		}
		if (next != tokens.size()) {
			throw error("Unexpected " + peek() + " in declaration of " + names);
		}
		for (String name : names) {
			dtd.addElement(new Element(name, startOptional, endOptional, model, inclusions, exclusions));
		}
	}

	private boolean isOmissionFlag(String token) {
		return token.equals("-") || token.equalsIgnoreCase("O");
	}

	/**
	 * A group of names opened by the given token, joined by any connector.
	 */
	private List<String> nameGroup(String open) throws IOException {
		expect(open);
		List<String> names = new ArrayList<String>();
		names.add(take().toUpperCase());
		while (!peek().equals(")")) {
			take();
			names.add(take().toUpperCase());
		}
		take();
		return names;
	}

	/**
	 * A model group with its occurrence indicator.
	 */
	private ContentModel group() throws IOException {
		expect("(");
		ContentModel group = new ContentModel(',', null);
		group.members.add(token());
		String connector = null;
		while (!peek().equals(")")) {
			String c = take();
			if (!c.equals(",") && !c.equals("|") && !c.equals("&")) {
				throw error("Unexpected " + c + " in model group");
			}
			if (connector != null && !connector.equals(c)) {
				throw error("Mixed connectors in model group");
			}
			connector = c;
			group.members.add(token());
		}
		take();
		if (connector != null) {
			group.kind = connector.charAt(0);
		}
		occurrence(group);
		return group;
	}

	/**
	 * A content token: a model group, #PCDATA, or an element name with its occurrence indicator.
	 */
	private ContentModel token() throws IOException {
		if (peek().equals("(")) {
			return group();
		}
		String name = take();
		if (name.equalsIgnoreCase("#PCDATA")) {
			return new ContentModel(ContentModel.PCDATA, null);
		}
		ContentModel element = new ContentModel(ContentModel.ELEMENT, name.toUpperCase());
		occurrence(element);
		return element;
	}

	private void occurrence(ContentModel m) throws IOException {
		String o = peek();
		if (o.equals("?") || o.equals("*") || o.equals("+")) {
			m.occurrence = take().charAt(0);
		}
	}

	private String peek() {
		return next < tokens.size() ? tokens.get(next) : "";
	}

	private String take() throws IOException {
		if (next == tokens.size()) {
			throw error("Declaration ends too early");
		}
		return tokens.get(next++);
	}

	private void expect(String token) throws IOException {
		String t = take();
		if (!t.equals(token)) {
			throw error("Expected " + token + " but found " + t);
		}
	}

	private List<String> tokenize(String s) throws IOException {
		List<String> out = new ArrayList<String>();
		tokenize(s, out);
		return out;
	}

	/**
	 * Splits declaration text into names, literals (with their quotes) and delimiters, leaving out
	 * comments and replacing parameter entity references by the tokens of their text. "-(" and
	 * "+(" open exclusions and inclusions.
	 */
	private void tokenize(String s, List<String> out) throws IOException {
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (s.startsWith("--", i)) {
				int end = s.indexOf("--", i + 2);
				if (end < 0) {
					throw error("Comment not closed");
				}
				i = end + 2;
			} else if (c == '"' || c == '\'') {
				int end = s.indexOf(c, i + 1);
				if (end < 0) {
					throw error("Literal not closed");
				}
				out.add(s.substring(i, end + 1));
				i = end + 1;
			} else if (c == '%' && i + 1 < s.length() && isNameChar(s.charAt(i + 1))) {
				int end = nameEnd(s, i + 1);
				String name = s.substring(i + 1, end);
				String value = entities.get(name);
				if (value == null) {
					throw error("Undefined parameter entity " + name);
				}
				tokenize(value, out);
				i = end < s.length() && s.charAt(end) == ';' ? end + 1 : end;
			} else if (Character.isLetter(c) || c == '#') {
				int end = nameEnd(s, i + 1);
				out.add(s.substring(i, end));
				i = end;
			} else if ((c == '-' || c == '+') && s.startsWith("(", i + 1)) {
				out.add(s.substring(i, i + 2));
				i += 2;
			} else {
				out.add(String.valueOf(c));
				i++;
			}
		}
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_';
	}

	/**
	 * The end of the name that goes on at index i; a name ends before "--".
	 */
	private static int nameEnd(String s, int i) {
		while (i < s.length() && isNameChar(s.charAt(i)) && !s.startsWith("--", i)) {
			i++;
		}
		return i;
	}
}
