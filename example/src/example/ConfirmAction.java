package example;

import org.apache.struts2.ServletActionContext;

/**
 * Confirms a registration: the code is kept in the session, the comment is only checked.
 */
public class ConfirmAction {

	private String code;
	private String comment;

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getComment() {
		return comment;
	}

	public String confirm() {
		ServletActionContext.getRequest().getSession().setAttribute("code", getCode());
		return getComment() == null ? "success" : "input";
	}
}
