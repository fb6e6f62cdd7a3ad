package com.syvilin.cloud.workflow;

import com.syvilin.cloud.workflow.awsonprem.model.WorkflowStructure;

/**
 * Resolves a workflow name to its stored workflow structure.
 */
public interface WorkflowRepo {
  WorkflowStructure findWorkflowByName(String functionName);
}
