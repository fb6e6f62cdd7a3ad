/*
 * The stored definition of a workflow: its name, a function definition held as a map, an optional
 * source string, allowed roles and a version number. structureDefinition declares the "workflow"
 * type to the structure service. WorkflowToStateMachineMapperImpl binds functionDefinition onto
 * StateMachine.Builder to get a runnable StateMachine.
 */
package com.syvilin.cloud.workflow.awsonprem.model;

import com.syvilin.structure.schema.AbstractStructure;
import com.syvilin.structure.schema.StructureDefinition;
import com.syvilin.structure.schema.StructureFieldDefinition;
import com.syvilin.structure.schema.StructureFieldType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowStructure extends AbstractStructure {
    private String name;
    /**
     * Nested maps and lists must have the shape StateMachine.Builder accepts, or mapping fails
     * when the workflow is run.
     */
    private Map<String, Object> functionDefinition;
    private String functionSource;
    private List<String> allowedRoles;
    private Integer workflowVersion;

    public static StructureDefinition structureDefinition() {
        var structure = new StructureDefinition();
        structure.setType("workflow");
        structure.setWarehouse(true);
        // The entries differ in type, in the "255" value on name and in their boolean flags: name
        // sets all four leading flags, and functionSource is the only entry that leaves the first
        // one false.
        structure.setFields(new HashMap<>() {{
            put("name", new StructureFieldDefinition(StructureFieldType.STRING, null, "255", true, true, true, true, null, false));
            put("functionSource", new StructureFieldDefinition(StructureFieldType.STRING, null, null, false, true, false, false, null, false));
            put("functionDefinition", new StructureFieldDefinition(StructureFieldType.OBJECT, null, null, true, true, false, false, null, false));
            put("allowedRoles", new StructureFieldDefinition(StructureFieldType.ARRAY, null, null, true, true, false, false, null, false));
            put("workflowVersion", new StructureFieldDefinition(StructureFieldType.INTEGER, null, null, true, true, false, false, null, false));
        }});
        return structure;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFunctionDefinition(Map<String, Object> functionDefinition) {
        this.functionDefinition = functionDefinition;
    }

    public void setFunctionSource(String functionSource) {
        this.functionSource = functionSource;
    }

    public void setAllowedRoles(List<String> allowedRoles) {
        this.allowedRoles = allowedRoles;
    }

    public void setWorkflowVersion(Integer workflowVersion) {
        this.workflowVersion = workflowVersion;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getFunctionDefinition() {
        return functionDefinition;
    }

    public String getFunctionSource() {
        return functionSource;
    }

    public List<String> getAllowedRoles() {
        return allowedRoles;
    }

    public Integer getWorkflowVersion() {
        return workflowVersion;
    }
}
