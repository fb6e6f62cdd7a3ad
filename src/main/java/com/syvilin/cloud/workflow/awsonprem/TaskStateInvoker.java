/*
 * Contract for running a task state within an execution and returning that task's result object.
 */
package com.syvilin.cloud.workflow.awsonprem;

import com.amazonaws.services.stepfunctions.builder.states.TaskState;
import com.syvilin.cloud.workflow.awsonprem.model.Execution;

public interface TaskStateInvoker {

    Object execute(TaskState state, Execution execution);
}
