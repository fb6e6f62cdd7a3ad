/*
 * Holds the mutable state of one workflow run: its id, config map, JSON input and context
 * documents, and per-state debug logs. When config DEBUG is Boolean true, addLog closes the
 * previous state log and opens a new one holding a snapshot of the current input. Details and
 * sub-process logs attach to the open log, and finishLog stamps its duration and output exactly
 * once. With debug off, every logging call does nothing.
 */
package com.syvilin.cloud.workflow.awsonprem.model;

import com.syvilin.cloud.workflow.awsonprem.StateMachineConstants;
import com.syvilin.cloud.workflow.awsonprem.utils.JsonUtil;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Execution {

    private final String name;
    private final JsonUtil jsonUtil;
    private final Instant executedAtUtc = Instant.now();
    /**
     * Must stay above context: field initializers run in order and createDefaultContext reads id,
     * and a later setId leaves the Execution.Id already in context unchanged.
     */
    private String id = UUID.randomUUID().toString();
    private Map<String, Object> config = new HashMap<>();

    private List<StateLog> logs = new ArrayList<>();
    private StateLog currentStateLog;
    /**
     * Starts as {"Execution": {"Id": id}}.
     */
    private DocumentContext context = createDefaultContext();
    private DocumentContext input;

    public void addLog(String stateName, String stateType) {
        if (debug()) {
            finishLog();

            // With debug on, input must be set before addLog. The snapshot is read from the
            // serialized string, so it is a separate object from the live input document.
            var stateLog = new StateLog(stateName, stateType, jsonUtil.read(input.jsonString()));
            logs.add(stateLog);
            currentStateLog = stateLog;
        }
    }

    public void addSubProcessLogs(List<StateLog> logs) {
        // Sub-process logs are dropped when no state log is open.
        if (debug() && currentStateLog != null) {
            currentStateLog.getSubProcessLogs().addAll(logs);
        }
    }

    public void finishLog() {
        if (debug() && currentStateLog != null) {
            // This guard makes finishLog idempotent: addLog and ExecutionResult.withDebug can both
            // call it, and only the first call sets duration and output.
            if (currentStateLog.getExecutionMilliseconds() == null) {
                // For example, a start at 10:00:00.000 and a finish at 10:00:01.250 give 1250.
                currentStateLog.setExecutionMilliseconds(ChronoUnit.MILLIS.between(currentStateLog.getStartedAt(), Instant.now()));
                currentStateLog.setOutput(jsonUtil.read(input.jsonString()));
            }
        }
    }

    public void addLogCondition(String condition) {
        addLogDetail("Condition", condition);
    }

    public void addLogDetail(String type, String value) {
        if (debug()) {
            if (currentStateLog != null) {
                currentStateLog.getDetails().add(new StateLog.Detail(type, value));
            }
        }
    }

    public boolean debug() {
        // Returns false for a missing key, a null value or a non-Boolean such as the string
        // "true".
        return Boolean.TRUE.equals(config.get(StateMachineConstants.DEBUG));
    }

    private DocumentContext createDefaultContext() {

        return JsonPath.parse(new HashMap<>() {{

            put("Execution", new HashMap<>() {{
                put("Id", id);
            }});


        }});
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setConfig(Map<String, Object> config) {
        this.config = config;
    }

    public void setLogs(List<StateLog> logs) {
        this.logs = logs;
    }

    public void setCurrentStateLog(StateLog currentStateLog) {
        this.currentStateLog = currentStateLog;
    }

    public void setContext(DocumentContext context) {
        this.context = context;
    }

    public void setInput(DocumentContext input) {
        this.input = input;
    }

    public String getName() {
        return name;
    }

    public JsonUtil getJsonUtil() {
        return jsonUtil;
    }

    public Instant getExecutedAtUtc() {
        return executedAtUtc;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    public List<StateLog> getLogs() {
        return logs;
    }

    public StateLog getCurrentStateLog() {
        return currentStateLog;
    }

    public DocumentContext getContext() {
        return context;
    }

    public DocumentContext getInput() {
        return input;
    }

    public Execution(String name, JsonUtil jsonUtil) {
        this.name = name;
        this.jsonUtil = jsonUtil;
    }
}
