/*
 * Recognises calls to getValue or getAttribute on an HttpSession and marks the variable receiving
 * the result as holding session data for the information-flow analysis. The status returned tells
 * the analysis whether its state changed, so it can detect when nothing more is added.
 */
package dk.brics.webflow;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpSession;

import soot.SootMethod;
import soot.SootMethodRef;
import soot.Value;
import soot.jimple.FieldRef;
import soot.jimple.InvokeExpr;

public class SessionSourceDefinition extends AbstractInformationSourceDefinition<SessionSourceDefinition.SessionSource>
{

	@Override
	public InformationSourceDefinition.Status addSources(InformationFlowAnalysis.State<SessionSource> state,
			SootMethod enclosingMethod, InvokeExpr invokeExpr, Value left, HeapValues<SessionSource> fields)
	{
		SootMethodRef methodRef = invokeExpr.getMethodRef();
		// Matches by method name and by the called class being HttpSession or a subtype; any other
		// call yields NO_MATCH.
		if (!(methodRef.name().equals("getValue") || methodRef.name().equals("getAttribute")) ||
				!HttpSession.class.isAssignableFrom(getJavaClass(methodRef)))
			return InformationSourceDefinition.Status.NO_MATCH;

		Set<SessionSource> sources = new HashSet<SessionSourceDefinition.SessionSource>();
		// SessionSource does not override equals, so each call adds a distinct source object.
		sources.add(new SessionSource());

		// Reports CHANGE only when setSources says the state actually changed.
		if (state.setSources(left, sources))
			return InformationSourceDefinition.Status.CHANGE;
		else
			return InformationSourceDefinition.Status.NO_CHANGE;
	}

	@Override
	public Set<SessionSourceDefinition.SessionSource> getFieldValues(FieldRef rightOp)
	{
		return null;
	}

	@Override
	public String getSourceName()
	{
		return "session";
	}

	/**
	 * Always enabled; marking it as an error source has no effect.
	 */
	public class SessionSource implements InformationFlowAnalysis.Source
	{
		@Override
		public void markAsErrorSource()
		{
		}

		@Override
		public boolean isEnabled()
		{
			return true;
		}
	}

}
