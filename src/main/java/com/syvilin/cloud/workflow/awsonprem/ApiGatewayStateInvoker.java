/*
 * Contract for running a task state as an HTTP call described by its parameters, returning a map
 * built from the response.
 */
package com.syvilin.cloud.workflow.awsonprem;

import com.amazonaws.services.stepfunctions.builder.states.TaskState;
import com.syvilin.cloud.workflow.awsonprem.model.Execution;

public interface ApiGatewayStateInvoker {

    Object execute(TaskState state, Execution execution);
}
