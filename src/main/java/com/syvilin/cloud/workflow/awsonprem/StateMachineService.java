/*
 * Contract for starting a named workflow from a state machine and a payload string, as a
 * sub-workflow, synchronously or in plain form, each returning an execution result, and for
 * looking up an async run's result by id.
 */
package com.syvilin.cloud.workflow.awsonprem;

import com.amazonaws.services.stepfunctions.builder.StateMachine;
import com.syvilin.cloud.workflow.awsonprem.model.ExecutionResult;

public interface StateMachineService {

    ExecutionResult instantiateSubWorkflow(String name, StateMachine stateMachine, String payload);
    ExecutionResult instantiateSyncWorkflow(String name, StateMachine stateMachine, String payload);
    ExecutionResult instantiateWorkflow(String name, StateMachine stateMachine, String payload);
    ExecutionResult getAsyncExecutionStatus(String id);
}
