/*
 * Runs workflows on AWS Step Functions, and is active only under the WORKFLOW_AWS Spring profile.
 * The stored workflow supplies only the "name" entry of its function definition, which Utils turns
 * into a state machine ARN. Start, sync start and describe calls then go through one Step
 * Functions client, created on first use. Results come back as WorkflowExecutionResult with the
 * execution ARN as the id.
 */
package com.syvilin.cloud.workflow;

import com.amazonaws.services.stepfunctions.AWSStepFunctions;
import com.amazonaws.services.stepfunctions.model.DescribeExecutionRequest;
import com.amazonaws.services.stepfunctions.model.DescribeExecutionResult;
import com.amazonaws.services.stepfunctions.model.StartExecutionRequest;
import com.amazonaws.services.stepfunctions.model.StartExecutionResult;
import com.amazonaws.services.stepfunctions.model.StartSyncExecutionRequest;
import com.amazonaws.services.stepfunctions.model.StartSyncExecutionResult;
import com.syvilin.cloud.Utils;
import com.syvilin.cloud.workflow.awsonprem.model.WorkflowStructure;

import lombok.extern.slf4j.Slf4j;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Slf4j
@Profile("WORKFLOW_AWS")
@Service
public class AWSWorkflowService implements WorkflowService {
  private final Utils utils;
  /**
   * Left null by the constructor and filled by getStepFunctionsClient, so building this service
   * does not create an AWS client.
   */
  private AWSStepFunctions stepFunctionsClient;

  public AWSWorkflowService(Utils utils) {
    this.utils = utils;
  }

  @Override
  public WorkflowExecutionResult instantiateWorkflow(
      WorkflowStructure workflow, String jsonInput) {
    String stateMachineArn =
        utils.getWorkflowArn((String) workflow.getFunctionDefinition().get("name"));
    StartExecutionRequest request =
        new StartExecutionRequest().withStateMachineArn(stateMachineArn).withInput(jsonInput);
    StartExecutionResult result = getStepFunctionsClient().startExecution(request);
    // An async start returns before the run finishes, so the status is a fixed "PENDING" with no
    // output. Callers poll getExecutionResult with the returned ARN.
    return new WorkflowExecutionResult(result.getExecutionArn(), "PENDING", null, null);
  }

  @Override
  public WorkflowExecutionResult instantiateSyncWorkflow(
      WorkflowStructure workflow, String jsonInput) {
    String stateMachineArn =
        utils.getWorkflowArn((String) workflow.getFunctionDefinition().get("name"));
    StartSyncExecutionRequest request =
        new StartSyncExecutionRequest()
            .withStateMachineArn(stateMachineArn)
            .withInput(jsonInput);
    StartSyncExecutionResult result = getStepFunctionsClient().startSyncExecution(request);
    // Status and output come straight from the sync response, so they reflect the finished
    // execution.
    return new WorkflowExecutionResult(
        result.getExecutionArn(), result.getStatus(), result.getOutput(), null);
  }

  @Override
  public WorkflowExecutionResult getExecutionResult(String executionId) {
    DescribeExecutionRequest request =
        new DescribeExecutionRequest().withExecutionArn(executionId);
    DescribeExecutionResult result = getStepFunctionsClient().describeExecution(request);
    return new WorkflowExecutionResult(result.getExecutionArn(), result.getStatus(), result.getOutput(), null);
  }

  /**
   * Lazy initialization: the first call builds the client through Utils and every later call
   * reuses that instance. Synchronized, so concurrent first calls build only one client.
   */
  private synchronized AWSStepFunctions getStepFunctionsClient() {
    if (stepFunctionsClient == null) {
      stepFunctionsClient = utils.generateStepFunctionClient();
    }
    return stepFunctionsClient;
  }
}
