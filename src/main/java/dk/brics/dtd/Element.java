package dk.brics.dtd;

import java.util.List;

/**
 * An element declaration: its name, whether its start and end tags may be omitted, its content
 * model and the names of its inclusions and exclusions.
 */
public class Element {

	private String name;
	private boolean startTagOptional;
	private boolean endTagOptional;
	private ContentModel contentModel;
	private List<String> inclusions;
	private List<String> exclusions;

	/**
	 * @param name the name, in upper case
	 * @param contentModel the model group, or null for declared content (EMPTY, CDATA)
	 */
	Element(String name, boolean startTagOptional, boolean endTagOptional, ContentModel contentModel,
			List<String> inclusions, List<String> exclusions) {
		this.name = name;
		this.startTagOptional = startTagOptional;
		this.endTagOptional = endTagOptional;
		this.contentModel = contentModel;
		this.inclusions = inclusions;
		this.exclusions = exclusions;
	}

	public String getName() {
		return name;
	}

	public boolean isStartTagOptional() {
		return startTagOptional;
	}

	public boolean isEndTagOptional() {
		return endTagOptional;
	}

	ContentModel getContentModel() {
		return contentModel;
	}

	List<String> getInclusions() {
		return inclusions;
	}

	List<String> getExclusions() {
		return exclusions;
	}

	@Override
	public String toString() {
		return name;
	}
}
