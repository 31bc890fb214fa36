package dk.brics.html;

/**
 * An end tag in a tag graph.
 */
public class EndTag extends Tag {
}
