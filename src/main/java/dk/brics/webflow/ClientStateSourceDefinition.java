/*
 * Marks values read from request parameters as client-state sources for the information flow
 * analysis when the parameter name may match a configured interaction-state name. addSources runs
 * for each invoke expression. The ParameterSource decides whether the call reads a parameter and
 * yields its name as an automaton, which is then intersected with each interaction-state
 * automaton. Each ClientStateSource is an inner instance, so markAsErrorSource can remove
 * overlapping names from the outer safeParameters set, and getSafeParameterNames reports what
 * remains.
 */
package dk.brics.webflow;

import dk.brics.automaton.Automaton;
import dk.brics.automaton.SpecialOperations;
import dk.brics.servletvalidator.ParameterSource;
import dk.brics.servletvalidator.ServletParameterSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import soot.RefType;
import soot.SootField;
import soot.SootMethod;
import soot.Type;
import soot.Value;
import soot.jimple.FieldRef;
import soot.jimple.InvokeExpr;

public class ClientStateSourceDefinition extends AbstractInformationSourceDefinition<ClientStateSourceDefinition.ClientStateSource> {

    /**
     * Defaults to servlet request parameters; setParameterSource swaps it for all later addSources
     * calls.
     */
    private ParameterSource parameterSource = new ServletParameterSource();

    private Set<Automaton> interactionStateParameters;
    /**
     * Starts as a copy of the interaction-state names, so removals by markAsErrorSource never
     * touch interactionStateParameters; a null argument gives an empty set.
     */
    private Set<Automaton> safeParameters;
    private dk.brics.servletvalidator.AnalysisSettings settings;

    public ClientStateSourceDefinition(Set<Automaton> interactionStateParameters, dk.brics.servletvalidator.AnalysisSettings settings) {
        this.interactionStateParameters = interactionStateParameters;
        if (interactionStateParameters != null)
            safeParameters = new HashSet<Automaton>(interactionStateParameters);
        else
            safeParameters = new HashSet<Automaton>();
        this.settings = settings;
    }

    public void setParameterSource(ParameterSource parameterSource) {
        this.parameterSource = parameterSource;
    }

    /**
     * Returns NO_MATCH when the call is not a parameter read; otherwise CHANGE or NO_CHANGE says
     * whether setting or clearing the sources of left altered the state. With a null
     * interaction-state set, every parameter read counts as hidden.
     */
    public InformationSourceDefinition.Status addSources(InformationFlowAnalysis.State<ClientStateSource> state, SootMethod enclosingMethod, InvokeExpr invokeExpr, Value left, HeapValues<ClientStateSource> fields) {
        if (parameterSource.isParameterSource(invokeExpr)) {
            Automaton parameterName = parameterSource.getParameterName(enclosingMethod, invokeExpr);
            boolean hidden = false;
            if (interactionStateParameters != null) {
                for (Automaton interactionState : interactionStateParameters) {
                    // A non-empty intersection means some string could be both this parameter's
                    // name and an interaction-state name; the first such match ends the scan.
                    if (!interactionState.intersection(parameterName).isEmpty()) {
                        hidden = true;
                        break;
                    } else {
                        // In Struts mode a non-matching name can still reach fields of left's
                        // class: for parameter user and field name the automaton accepts
                        // "user.name", and if an interaction state accepts that too, the field
                        // gets this state as its source.
                        if (settings.isStruts()) {
                            Type type = left.getType();
                            if (type instanceof RefType) {
                                RefType refType = (RefType) type;
                                for (SootField field : refType.getSootClass().getFields()) {
                                    Automaton fieldA = Automaton.concatenate(Arrays.asList(parameterName, Automaton.makeString("."))).concatenate(Automaton.makeString(field.getName()));
                                    if (!fieldA.intersection(interactionState).isEmpty()) {
                                        fields.addFieldValues(field, Collections.singleton(new ClientStateSource(interactionState)));
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                hidden = true;
            }
            if (hidden) {
                // The source is labelled with the parameter name, not with the interaction state
                // it matched.
                Set<ClientStateSource> sources = new HashSet<ClientStateSource>();
                sources.add(new ClientStateSource(parameterName));
                if (state.setSources(left, sources)) {
                    return Status.CHANGE;
                } else {
                    return Status.NO_CHANGE;
                }
            } else {
                // A non-hidden parameter read removes any sources left had before.
                if (state.clearSources(left)) {
                    return Status.CHANGE;
                } else {
                    return Status.NO_CHANGE;
                }

            }

        } else {
            return Status.NO_MATCH;
        }
    }

    public class ClientStateSource implements InformationFlowAnalysis.Source {

        private Automaton name;

        public ClientStateSource(Automaton name) {
            this.name = name;
        }

        public Automaton getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ClientStateSource that = (ClientStateSource) o;

            if (name != null ? !name.equals(that.name) : that.name != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return name != null ? name.hashCode() : 0;
        }

        @Override
        public String toString() {
            // A finite language prints all its strings; otherwise only the accepted strings
            // SpecialOperations.getStrings returns for length 5 are shown.
            if (name.isFinite())
                return name.getFiniteStrings().toString();
            else
                return SpecialOperations.getStrings(name, 5).toString();
        }

        /**
         * Removes every safe name whose language overlaps this source's name, so later
         * getSafeParameterNames calls no longer report it.
         */
        public void markAsErrorSource() {
            Iterator<Automaton> iterator = safeParameters.iterator();
            while (iterator.hasNext()) {
                Automaton safe = iterator.next();
                if (!name.intersection(safe).isEmpty()) {
                    iterator.remove();
                }
            }
        }


        public boolean isEnabled() {
            return true;
        }
    }

    public Set<Automaton> getSafeParameterNames() {
        return new HashSet<Automaton>(safeParameters);
    }

    public String getSourceName() {
        return "client";
    }

    public Set<ClientStateSource> getFieldValues(FieldRef rightOp) {
        return null;
    }
}
