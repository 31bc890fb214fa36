package dk.brics.html;

import dk.brics.dtd.DTDContentModelCalculator;
import dk.brics.dtd.Element;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The content of one open element (or of the document root): the element's start tag, the state
 * of its content model, and the inclusions and exclusions in force, which are those of the
 * enclosing contexts and of the element. Contexts are immutable, and equal by element
 * declaration, state, inclusions and exclusions.
 */
public class HtmlContext {

	private StartTag currentElement;

	private DTDContentModelCalculator.State state;

	private Set<Element> inclusions;

	private Set<Element> exclusions;

	private boolean byInclusion;

	/**
	 * The document root, whose content is one HTML element.
	 */
	public HtmlContext(DTDContentModelCalculator calc) {
		this.state = calc.getRootState();
		this.inclusions = Collections.emptySet();
		this.exclusions = Collections.emptySet();
	}

	/**
	 * The content of the element of the given start tag, in its parent's context.
	 */
	public HtmlContext(StartTag startTag, HtmlContext parent, DTDContentModelCalculator calc) {
		this(startTag, parent, calc, false);
	}

	/**
	 * @param byInclusion whether the element is there by an inclusion of its parent, not by the
	 *            parent's content model
	 */
	public HtmlContext(StartTag startTag, HtmlContext parent, DTDContentModelCalculator calc, boolean byInclusion) {
		Element e = startTag.getDeclaration();
		this.currentElement = startTag;
		this.state = calc.getInitialState(e);
		this.byInclusion = byInclusion;
		this.exclusions = new HashSet<Element>(parent.exclusions);
		this.exclusions.addAll(calc.getExclusions(e));
		this.inclusions = new HashSet<Element>(parent.inclusions);
		this.inclusions.addAll(calc.getInclusions(e));
	}

	private HtmlContext(HtmlContext c, DTDContentModelCalculator.State state) {
		this.currentElement = c.currentElement;
		this.state = state;
		this.inclusions = c.inclusions;
		this.exclusions = c.exclusions;
		this.byInclusion = c.byInclusion;
	}

	/**
	 * The start tag of the open element, or null at the document root.
	 */
	public StartTag getCurrentElement() {
		return currentElement;
	}

	public DTDContentModelCalculator.State getContentModelState() {
		return state;
	}

	public boolean isExcluded(Element e) {
		return exclusions.contains(e);
	}

	/**
	 * Whether the content model allows the element next.
	 */
	public boolean canStepInModel(Element e) {
		return state.step(e) != null;
	}

	/**
	 * Whether the element may come here by an inclusion.
	 */
	public boolean canStepByInclusion(Element e) {
		return inclusions.contains(e);
	}

	/**
	 * Whether the element may come here, by the content model or by an inclusion, and is not
	 * excluded.
	 */
	public boolean canStep(Element e) {
		return !isExcluded(e) && (canStepInModel(e) || canStepByInclusion(e));
	}

	public boolean canStep(StartTag tag) {
		return canStep(tag.getDeclaration());
	}

	/**
	 * This context after the element of the tag in its content model.
	 */
	public HtmlContext step(StartTag tag) {
		return new HtmlContext(this, state.step(tag.getDeclaration()));
	}

	/**
	 * Whether the content may end here.
	 */
	public boolean isAccept() {
		return state.isAccept();
	}

	private Element getDeclaration() {
		return currentElement == null ? null : currentElement.getDeclaration();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof HtmlContext)) {
			return false;
		}
		HtmlContext c = (HtmlContext) o;
		return getDeclaration() == c.getDeclaration() && state == c.state && inclusions.equals(c.inclusions)
				&& exclusions.equals(c.exclusions);
	}

	@Override
	public int hashCode() {
		return (getDeclaration() == null ? 0 : getDeclaration().hashCode()) * 31 + state.hashCode();
	}

	@Override
	public String toString() {
		return (byInclusion ? "+" : "") + (currentElement == null ? "root" : getDeclaration().getName());
	}
}
