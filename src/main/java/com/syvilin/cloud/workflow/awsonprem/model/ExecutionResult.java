/*
 * The result of one workflow run, also used as a storable structure: the service stores it either
 * as a PENDING placeholder or as a finished result. structureDefinition declares the stored
 * "workflowExecution" type. withDebug copies the debug logs from an Execution and, when an
 * exception is given, records its message and the state that was open when it happened.
 */
package com.syvilin.cloud.workflow.awsonprem.model;

import com.syvilin.structure.schema.AbstractStructure;
import com.syvilin.structure.schema.StructureDefinition;
import com.syvilin.structure.schema.StructureFieldDefinition;
import com.syvilin.structure.schema.StructureFieldType;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;

public class ExecutionResult extends AbstractStructure {
    private String workflowName;
    private ExecutionResultStatus status;
    private Object output;
    private Instant executedAtUtc;
    private Instant completedAtUtc;
    private String errorMessage;
    private String failingState;
    private List<StateLog> debug;

    /**
     * Does nothing unless the execution is in debug mode, so this method fills the error message
     * and failing state only then. The open log is finished first so its duration and output are
     * included. setDebug receives the execution's own list, so logs added to it afterwards also
     * appear here.
     */
    public void withDebug(Execution execution, Exception ex) {
        if (execution.debug()) {
            execution.finishLog();
            setDebug(execution.getLogs());

            if (ex != null) {
                setErrorMessage(ex.getMessage());
                // "INIT" marks a failure before any state log was opened, such as one raised
                // before the first addLog.
                setFailingState(execution.getCurrentStateLog() != null ? execution.getCurrentStateLog().getName() : "INIT");
            }
        }
    }

    public static StructureDefinition structureDefinition() {
        var structure = new StructureDefinition();
        structure.setType("workflowExecution");
        structure.setWarehouse(true);
        // Keys match the Java field names; status is declared as a STRING that holds the enum
        // name, while output and debug are stored as OBJECT values.
        structure.setFields(new HashMap<>() {{
            put("workflowName", new StructureFieldDefinition(StructureFieldType.STRING, null, "255", true, false, false, false, null, false));
            put("status", new StructureFieldDefinition(StructureFieldType.STRING, null, "16", true, false, false, false, null, false));
            // Both timestamps are declared DATETIME and differ from the other fields in their
            // flags.
            put("executedAtUtc", new StructureFieldDefinition(StructureFieldType.DATETIME, null, null, false, false, true, false, null, false));
            put("completedAtUtc", new StructureFieldDefinition(StructureFieldType.DATETIME, null, null, false, false, true, false, null, false));
            put("errorMessage", new StructureFieldDefinition(StructureFieldType.STRING, null, null, false, false, false, false, null, false));
            put("failingState", new StructureFieldDefinition(StructureFieldType.STRING, null, null, false, false, false, false, null, false));
            put("output", new StructureFieldDefinition(StructureFieldType.OBJECT, null, null, false, false, false, false, null, false));
            put("debug", new StructureFieldDefinition(StructureFieldType.OBJECT, null, null, false, false, false, false, null, false));
        }});
        return structure;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public ExecutionResultStatus getStatus() {
        return status;
    }

    public Object getOutput() {
        return output;
    }

    public Instant getExecutedAtUtc() {
        return executedAtUtc;
    }

    public Instant getCompletedAtUtc() {
        return completedAtUtc;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getFailingState() {
        return failingState;
    }

    public List<StateLog> getDebug() {
        return debug;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public void setStatus(ExecutionResultStatus status) {
        this.status = status;
    }

    public void setOutput(Object output) {
        this.output = output;
    }

    public void setExecutedAtUtc(Instant executedAtUtc) {
        this.executedAtUtc = executedAtUtc;
    }

    public void setCompletedAtUtc(Instant completedAtUtc) {
        this.completedAtUtc = completedAtUtc;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setFailingState(String failingState) {
        this.failingState = failingState;
    }

    public void setDebug(List<StateLog> debug) {
        this.debug = debug;
    }
}
