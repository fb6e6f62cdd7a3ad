/*
 * Runs a task state that starts another state machine as a nested run. It reads the state's
 * parameters as a map and derives the local workflow name from the state machine ARN. It enriches
 * and serialises the Input, loads that workflow from the repository and maps it to a state
 * machine, then hands all of this to the state machine service. The request body, the response
 * body and the child's debug logs are recorded on the parent execution. Every failure surfaces as
 * a StateMachineFailedException.
 */
package com.syvilin.cloud.workflow.awsonprem.impl;

import com.amazonaws.services.stepfunctions.builder.StateMachine;
import com.amazonaws.services.stepfunctions.builder.states.TaskState;
import com.syvilin.cloud.workflow.WorkflowRepo;
import com.syvilin.cloud.workflow.awsonprem.AnotherMachineStateInvoker;
import com.syvilin.cloud.workflow.awsonprem.ObjectValueEnricher;
import com.syvilin.cloud.workflow.awsonprem.StateMachineService;
import com.syvilin.cloud.workflow.awsonprem.WorkflowToStateMachineMapper;
import com.syvilin.cloud.workflow.awsonprem.exception.StateMachineFailedException;
import com.syvilin.cloud.workflow.awsonprem.model.Execution;
import com.syvilin.cloud.workflow.awsonprem.model.ExecutionResult;
import com.syvilin.cloud.workflow.awsonprem.model.ExecutionResultStatus;
import com.syvilin.cloud.workflow.awsonprem.utils.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class AnotherMachineStateInvokerImpl implements AnotherMachineStateInvoker {

    private static final Logger log = LoggerFactory.getLogger(AnotherMachineStateInvokerImpl.class);

    private final JsonUtil jsonUtil;
    private final ObjectValueEnricher objectValueEnricher;
    private final WorkflowToStateMachineMapper workflowToStateMachineMapper;
    private final WorkflowRepo workflowRepo;
    private final StateMachineService stateMachineService;

    public AnotherMachineStateInvokerImpl(JsonUtil jsonUtil, ObjectValueEnricher objectValueEnricher, WorkflowToStateMachineMapper workflowToStateMachineMapper, WorkflowRepo workflowRepo, @Lazy StateMachineService stateMachineService) {
        this.jsonUtil = jsonUtil;
        this.objectValueEnricher = objectValueEnricher;
        this.workflowToStateMachineMapper = workflowToStateMachineMapper;
        this.workflowRepo = workflowRepo;
        this.stateMachineService = stateMachineService;
    }

    @Override
    public Object execute(TaskState state, Execution execution) {
        try {
            Map<String, Object> params = jsonUtil.readMap(state.getParameters());

            String workflowName = getLocalWorkflowName(params);

            Object requestBody = params.get("Input");
            // The Input object is enriched in place before it is serialised, so the logged body
            // and the sent body both include the enrichment; a missing Input yields null here.
            objectValueEnricher.enrich(requestBody, execution);

            String requestBodyString = jsonUtil.write(requestBody);

            execution.addLogDetail("StepFunctionRequestBody", requestBodyString);
            ExecutionResult result = stateMachineService.instantiateSubWorkflow(
                    workflowName,
                    getStateMachine(workflowName),
                    requestBodyString
            );
            execution.addLogDetail("StepFunctionResponseBody", jsonUtil.write(result.getOutput()));
            // Child debug logs are merged into this execution before the status check, so they are
            // kept even when the child run failed.
            execution.addSubProcessLogs(result.getDebug());

            // A failed child run becomes a failure of this state, and the child's error message
            // goes into the exception text.
            if (ExecutionResultStatus.FAILED == result.getStatus()) {
                throw new StateMachineFailedException("Failed to execute task " + workflowName + " with error: " + result.getErrorMessage());
            }

            // On success a new map is returned, with the child's output under Output and Status
            // fixed to SUCCEEDED.
            return new HashMap<>(){{
                put("Output", result.getOutput());
                put("Status", "SUCCEEDED");
            }};

        } catch (Exception e) {
            // An exception already raised above passes through unchanged; anything else, such as a
            // JSON parse error, is wrapped with the state's type, resource and comment plus the
            // original message.
            if (e instanceof StateMachineFailedException) {
                throw e;
            }
            throw new StateMachineFailedException("Could not execute state " + state.getType() + " " + state.getResource() + " " + state.getComment() + ". Message: " + e.getMessage());
        }
    }

    /**
     * Looks up the stored workflow by name on every call and maps it again, so nothing is cached
     * between runs.
     */
    private StateMachine getStateMachine(String name) {
        return workflowToStateMachineMapper.fromWorkflow(workflowRepo.findWorkflowByName(name));
    }

    /**
     * Takes the text after the last stateMachine: in the ARN and removes the ${var.environment}_
     * placeholder, e.g. arn:aws:states:region:account:stateMachine:${var.environment}_orders gives
     * orders; an ARN without that marker gives an empty name, and a missing StateMachineArn makes
     * the replace call fail, which execute reports as a StateMachineFailedException.
     */
    private String getLocalWorkflowName(Map<String, Object> params) {
        String fullArn = (String) params.get("StateMachineArn");
        String stateMachineName = StringUtils.substringAfterLast(fullArn, "stateMachine:");
        return stateMachineName.replaceAll("\\$\\{var.environment}_", "");
    }
}
