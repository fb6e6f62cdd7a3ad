/*
 * Contract for evaluating a choice state against an execution and returning the transition to
 * follow next, taken from a matching choice or the default state.
 */
package com.syvilin.cloud.workflow.awsonprem;

import com.amazonaws.services.stepfunctions.builder.states.ChoiceState;
import com.amazonaws.services.stepfunctions.builder.states.Transition;
import com.syvilin.cloud.workflow.awsonprem.model.Execution;

public interface ChoiceStateExecutor {

    Transition execute(ChoiceState state, Execution execution);
}
