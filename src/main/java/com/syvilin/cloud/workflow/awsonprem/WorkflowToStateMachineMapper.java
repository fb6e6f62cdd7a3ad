/*
 * Contract for turning a stored workflow structure into a state machine definition that the
 * executors can run.
 */
package com.syvilin.cloud.workflow.awsonprem;

import com.amazonaws.services.stepfunctions.builder.StateMachine;
import com.syvilin.cloud.workflow.awsonprem.model.WorkflowStructure;

public interface WorkflowToStateMachineMapper {

    StateMachine fromWorkflow(WorkflowStructure workflowStructure);
}
