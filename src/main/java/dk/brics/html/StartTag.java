package dk.brics.html;

/**
 * A start tag in a tag graph.
 */
public class StartTag extends Tag {
}
