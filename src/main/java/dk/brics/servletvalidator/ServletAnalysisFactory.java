package dk.brics.servletvalidator;

/**
 * The analysis of a servlet; its start method is doGet unless another is set.
 */
public class ServletAnalysisFactory extends AnalysisFactory {

	private Class<?> servlet;

	public ServletAnalysisFactory(Class<?> servlet) {
		this.servlet = servlet;
		setStartMethodName("doGet");
	}

	@Override
	public Class<?> getClassToAnalyse() {
		return servlet;
	}

	@Override
	public String getPageName() {
		return servlet.getName();
	}
}
