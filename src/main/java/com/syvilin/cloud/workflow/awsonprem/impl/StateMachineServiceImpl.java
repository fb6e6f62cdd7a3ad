/*
 * Runs workflow state machines in three ways on top of StateMachineExecutor, and each way first
 * builds an Execution from a name, the JSON input, the configured replacement maps and the debug
 * flag. A sub-workflow run executes inline and stores nothing. A sync run executes inline and, in
 * debug mode, stores the result through a task on the shared pool. An async run stores a PENDING
 * record and returns it at once, and a pool task then executes and updates that record using the
 * id and version the repo returned on insert. Stored records are read back by id.
 */
package com.syvilin.cloud.workflow.awsonprem.impl;

import com.amazonaws.services.stepfunctions.builder.StateMachine;
import com.syvilin.cloud.workflow.awsonprem.ExecutionRepo;
import com.syvilin.cloud.workflow.awsonprem.StateMachineConstants;
import com.syvilin.cloud.workflow.awsonprem.StateMachineExecutor;
import com.syvilin.cloud.workflow.awsonprem.StateMachineService;
import com.syvilin.cloud.workflow.awsonprem.model.Execution;
import com.syvilin.cloud.workflow.awsonprem.model.ExecutionResult;
import com.syvilin.cloud.workflow.awsonprem.model.ExecutionResultStatus;
import com.syvilin.cloud.workflow.awsonprem.utils.JsonUtil;
import com.jayway.jsonpath.JsonPath;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class StateMachineServiceImpl implements StateMachineService {

    private static final Logger log = LoggerFactory.getLogger(StateMachineServiceImpl.class);

    private final StateMachineExecutor stateMachineExecutor;

    private final ExecutorService stateMachineExecutorService;

    private final JsonUtil jsonUtil;

    private final ExecutionRepo executionRepo;

    /**
     * SpEL map literal; when the property is absent the `{}` default gives an empty map.
     */
    @Value("#{${cloud.aws-on-prem.api-endpoint-replacements:{}}}")
    private Map<String, String> apiEndpointReplacements;

    @Value("#{${cloud.aws-on-prem.api-path-replacements:{}}}")
    private Map<String, String> apiPathReplacements;

    @Value("#{${cloud.aws-on-prem.api-headers-additions:{}}}")
    private Map<String, String> apiHeadersAdditions;

    /**
     * Debug defaults to true, so every execution keeps state logs and sync results are stored
     * unless the property is set to false.
     */
    @Value("${cloud.aws-on-prem.debug:true}")
    private Boolean debug;

    @Override
    public ExecutionResult instantiateSubWorkflow(String name, StateMachine stateMachine, String input) {
        return stateMachineExecutor.execute(stateMachine, createExecution(name, input));
    }

    @Override
    public ExecutionResult instantiateSyncWorkflow(String name, StateMachine stateMachine, String input) {
        var result = stateMachineExecutor.execute(stateMachine, createExecution(name, input));
        if (debug) {
            // The insert runs on the pool after this method may already have returned, so a caller
            // can read storage before the record exists.
            stateMachineExecutorService.submit(new Thread(() -> executionRepo.insertExecution(result)));
        }
        return result;
    }

    @Override
    public ExecutionResult instantiateWorkflow(String name, StateMachine stateMachine, String input) {

        var execution = createExecution(name, input);

        var currentResult = new ExecutionResult();
        currentResult.setId(execution.getId());
        currentResult.setStatus(ExecutionResultStatus.PENDING);
        currentResult.setWorkflowName(name);

        // The PENDING record must exist before the task is submitted, because the task updates it
        // by the id and version taken from this returned map.
        var saved = executionRepo.insertExecution(currentResult);

        stateMachineExecutorService.submit(new Thread(() ->
                executeAndSaveResult(stateMachine, execution, (String) saved.get("id"), (Integer) saved.get("version"))));

        // The returned id is the Execution's UUID, while the background update targets the id from
        // the repo's insert map.
        return currentResult;
    }

    @Override
    public ExecutionResult getAsyncExecutionStatus(String id) {
        return executionRepo.findById(id);
    }

    private void executeAndSaveResult(StateMachine stateMachine, Execution execution, String id, Integer version) {
        // This runs inside a pool task whose Future is discarded, so an exception thrown here
        // would reach no caller; the record is marked FAILED instead of staying PENDING.
        try {
            var executionResult = stateMachineExecutor.execute(stateMachine, execution);
            executionRepo.updateExecution(executionResult, id, version);
        } catch (Exception ex) {
            log.error(String.format("%s Failed to execute or store the result", execution.getName()), ex);
            var failedResult = new ExecutionResult();
            failedResult.setWorkflowName(execution.getName());
            failedResult.setStatus(ExecutionResultStatus.FAILED);
            failedResult.setExecutedAtUtc(execution.getExecutedAtUtc());
            failedResult.setCompletedAtUtc(Instant.now());
            failedResult.setErrorMessage(ex.getMessage());
            executionRepo.updateExecution(failedResult, id, version);
        }
    }

    private Execution createExecution(String name, String input) {
        var execution = new Execution(name, jsonUtil);
        execution.getConfig().put("ApiEndpointReplacements", getAMap(apiEndpointReplacements));
        execution.getConfig().put("ApiPathReplacements", getAMap(apiPathReplacements));
        execution.getConfig().put("ApiHeadersAddition", getAMap(apiHeadersAdditions));
        // Must be a Boolean, because Execution.debug() compares it with Boolean.TRUE.
        execution.getConfig().put(StateMachineConstants.DEBUG, debug);

        // Malformed input JSON fails here; in instantiateWorkflow that happens before anything is
        // stored.
        execution.setInput(JsonPath.parse(input));
        return execution;
    }

    /**
     * Returns the same instance, not a copy, so every execution's config shares the injected map;
     * a null map becomes a fresh empty map.
     */
    private Map<String, String> getAMap(Map<String, String> map) {
        if (map == null) {
            return new HashMap<>();
        } else return map;
    }

    public StateMachineServiceImpl(StateMachineExecutor stateMachineExecutor, ExecutorService stateMachineExecutorService, JsonUtil jsonUtil, ExecutionRepo executionRepo) {
        this.stateMachineExecutor = stateMachineExecutor;
        this.stateMachineExecutorService = stateMachineExecutorService;
        this.jsonUtil = jsonUtil;
        this.executionRepo = executionRepo;
    }
}
