/*
 * Contract for running a task state by starting another state machine as a nested run, returning
 * that run's result object.
 */
package com.syvilin.cloud.workflow.awsonprem;

import com.amazonaws.services.stepfunctions.builder.states.TaskState;
import com.syvilin.cloud.workflow.awsonprem.model.Execution;

public interface AnotherMachineStateInvoker {

    Object execute(TaskState state, Execution execution);
}
