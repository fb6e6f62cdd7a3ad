/*
 * Declares the storage schema for the "workflow" structure type and the bean that stored workflow
 * records are read into. StateMachineRepoImpl queries this type by name and uses only the function
 * definition.
 */
package com.syvilin.cloud.workflow.awsonprem.model.schema;

import com.syvilin.structure.schema.AbstractStructure;
import com.syvilin.structure.schema.FieldType;
import com.syvilin.structure.schema.StructureFieldSchema;
import com.syvilin.structure.schema.StructureSchema;

import java.util.HashMap;
import java.util.Map;

public class WorkflowStructure extends AbstractStructure {
    /**
     * Builds a new schema on every call. The type "workflow" must stay equal to the type used in
     * the repository's queries and inserts.
     */
    public static StructureSchema structureSchema() {
        StructureSchema structureSchema = new StructureSchema();
        structureSchema.setType("workflow");
        structureSchema.setWarehouse(true);
        // Double-brace initialisation creates an anonymous HashMap subclass. Its keys must match
        // the record's JSON keys and these bean properties for reads to map correctly.
        structureSchema.setFields(new HashMap<String, StructureFieldSchema>() {
            {
                put("name", new StructureFieldSchema(FieldType.STRING, null, "255", true, true, true, true, null, false));
                put("functionSource",
                        new StructureFieldSchema(FieldType.STRING, null, "long", false, true, false, false, null, false));
                put("functionDefinition",
                        new StructureFieldSchema(FieldType.OBJECT, null, "long", true, true, false, false, null, false));
            }
        });

        return structureSchema;
    }

    private String name;

    /**
     * Holds the raw state machine definition, which the repository converts into a StateMachine.
     */
    private Map<String, Object> functionDefinition;

    private String functionSource;

    public void setName(String name) {
        this.name = name;
    }

    public void setFunctionDefinition(Map<String, Object> functionDefinition) {
        this.functionDefinition = functionDefinition;
    }

    public void setFunctionSource(String functionSource) {
        this.functionSource = functionSource;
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
}
