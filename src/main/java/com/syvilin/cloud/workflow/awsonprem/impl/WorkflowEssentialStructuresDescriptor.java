/*
 * Gives the structure service, through EssentialStructuresDescriptor, the two stored types this
 * module needs: workflow definitions and execution records.
 */
package com.syvilin.cloud.workflow.awsonprem.impl;

import com.syvilin.cloud.workflow.awsonprem.model.ExecutionResult;
import com.syvilin.cloud.workflow.awsonprem.model.WorkflowStructure;
import com.syvilin.structure.schema.StructureDefinition;
import com.syvilin.structure.service.EssentialStructuresDescriptor;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class WorkflowEssentialStructuresDescriptor implements EssentialStructuresDescriptor {
    @Override
    public List<StructureDefinition> essentialStructures() {
        // List.of returns an immutable list, rebuilt from both static factories on every call.
        return List.of(
                WorkflowStructure.structureDefinition(),
                ExecutionResult.structureDefinition()
        );
    }
}
