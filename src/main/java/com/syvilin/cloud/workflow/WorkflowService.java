package com.syvilin.cloud.workflow;

import com.syvilin.cloud.workflow.awsonprem.model.WorkflowStructure;

/**
 * Starts a workflow, either async or sync, from its loaded structure and JSON input, and reads an
 * execution's result by the id that a start returned.
 */
public interface WorkflowService {
  WorkflowExecutionResult instantiateWorkflow(
          WorkflowStructure workflow,
          String jsonInput);

  WorkflowExecutionResult instantiateSyncWorkflow(
          WorkflowStructure workflow,
          String jsonInput);

  WorkflowExecutionResult getExecutionResult(String executionId);
}
