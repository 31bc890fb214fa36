package example;

import org.apache.struts2.ServletActionContext;

/**
 * Registers a plan: the plan is kept in the session, the email is only checked.
 */
public class RegisterAction {

	private String plan;
	private String email;

	public void setPlan(String plan) {
		this.plan = plan;
	}

	public String getPlan() {
		return plan;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public String execute() {
		ServletActionContext.getRequest().getSession().setAttribute("plan", getPlan());
		return getEmail() != null && getEmail().length() > 0 ? "success" : "input";
	}
}
