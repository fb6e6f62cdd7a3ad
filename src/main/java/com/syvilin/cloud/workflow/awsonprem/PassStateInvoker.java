/*
 * Contract for running a pass state within an execution and producing that state's result object.
 */
package com.syvilin.cloud.workflow.awsonprem;

import com.amazonaws.services.stepfunctions.builder.states.PassState;
import com.syvilin.cloud.workflow.awsonprem.model.Execution;

public interface PassStateInvoker {

    Object execute(PassState state, Execution execution);
}
