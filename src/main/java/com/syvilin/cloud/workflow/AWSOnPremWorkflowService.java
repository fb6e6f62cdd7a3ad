/*
 * Runs a workflow on the on-prem state machine engine, and is active only under the
 * WORKFLOW_AWS_ON_PREM Spring profile. Each call turns the stored workflow into a StateMachine and
 * hands it to StateMachineService. It then repackages the ExecutionResult as a
 * WorkflowExecutionResult, with the status enum as its name and the output serialized to a JSON
 * string.
 */
package com.syvilin.cloud.workflow;

import com.amazonaws.services.stepfunctions.builder.StateMachine;
import com.syvilin.cloud.workflow.awsonprem.StateMachineService;
import com.syvilin.cloud.workflow.awsonprem.WorkflowToStateMachineMapper;
import com.syvilin.cloud.workflow.awsonprem.model.ExecutionResult;
import com.syvilin.cloud.workflow.awsonprem.model.WorkflowStructure;
import com.syvilin.cloud.workflow.awsonprem.utils.JsonUtil;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Slf4j
@Profile("WORKFLOW_AWS_ON_PREM")
@Service
@RequiredArgsConstructor
public class AWSOnPremWorkflowService implements WorkflowService {

  private final StateMachineService stateMachineService;
  private final WorkflowToStateMachineMapper workflowToStateMachineMapper;
  private final JsonUtil jsonUtil;

  @Override
  public WorkflowExecutionResult instantiateWorkflow(
      WorkflowStructure workflow, String jsonInput) {
    // The state machine is rebuilt from the workflow structure on every call; nothing is cached
    // here.
    StateMachine stateMachine = workflowToStateMachineMapper.fromWorkflow(workflow);
    ExecutionResult result =
        stateMachineService.instantiateWorkflow(workflow.getName(), stateMachine, jsonInput);
    return new WorkflowExecutionResult(
        result.getId(), result.getStatus().name(), jsonUtil.write(result.getOutput()), result.getDebug());
  }

  @Override
  public WorkflowExecutionResult instantiateSyncWorkflow(
      WorkflowStructure workflow, String jsonInput) {
    StateMachine stateMachine = workflowToStateMachineMapper.fromWorkflow(workflow);
    // Same mapping as the async path; only the service method differs, so both results are shaped
    // identically.
    ExecutionResult result =
        stateMachineService.instantiateSyncWorkflow(workflow.getName(), stateMachine, jsonInput);
    return new WorkflowExecutionResult(
        result.getId(), result.getStatus().name(), jsonUtil.write(result.getOutput()), result.getDebug());
  }

  @Override
  public WorkflowExecutionResult getExecutionResult(String executionId) {
    // The id must be one returned earlier in an ExecutionResult from this service.
    ExecutionResult currentResult = stateMachineService.getAsyncExecutionStatus(executionId);

    return new WorkflowExecutionResult(
        currentResult.getId(), currentResult.getStatus().name(), jsonUtil.write(currentResult.getOutput()), currentResult.getDebug());
  }
}
