/*
 * Looks up a workflow by name in WorkflowRepo, then delegates to whichever WorkflowService bean
 * the active profile supplies. The execution id from a start call is passed back unchanged to that
 * same service for status lookup.
 */
package com.syvilin.cloud.workflow;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class QuickWorkflowServiceImpl implements QuickWorkflowService {

  private final WorkflowService workflowService;
  private final WorkflowRepo workflowRepo;

  @Override
  public WorkflowExecutionResult instantiateWorkflow(String workflowName, String jsonInput) {
    // An unknown name makes the repository throw IllegalArgumentException before any workflow is
    // started.
    return workflowService.instantiateWorkflow(workflowRepo.findWorkflowByName(workflowName), jsonInput);
  }

  @Override
  public WorkflowExecutionResult instantiateSyncWorkflow(String workflowName, String jsonInput) {
    return workflowService.instantiateSyncWorkflow(workflowRepo.findWorkflowByName(workflowName), jsonInput);
  }

  @Override
  public WorkflowExecutionResult getExecutionResult(String executionId) {
    return workflowService.getExecutionResult(executionId);
  }
}
