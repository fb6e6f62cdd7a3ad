/*
 * Contract for running a whole state machine definition against one execution and returning the
 * final result, including its status and output.
 */
package com.syvilin.cloud.workflow.awsonprem;

import com.amazonaws.services.stepfunctions.builder.StateMachine;
import com.syvilin.cloud.workflow.awsonprem.model.Execution;
import com.syvilin.cloud.workflow.awsonprem.model.ExecutionResult;

public interface StateMachineExecutor {
    ExecutionResult execute(StateMachine stateMachine, Execution execution);
}
