package com.syvilin.cloud.workflow;

/**
 * Starts workflows by name rather than by loaded structure, and looks up execution status.
 */
public interface QuickWorkflowService {
  WorkflowExecutionResult instantiateWorkflow(
          String name,
          String jsonInput);

  WorkflowExecutionResult instantiateSyncWorkflow(
          String name,
          String jsonInput);

  WorkflowExecutionResult getExecutionResult(String executionId);
}
