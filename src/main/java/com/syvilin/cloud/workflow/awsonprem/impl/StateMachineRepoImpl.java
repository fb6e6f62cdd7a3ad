/*
 * Stores and serves workflow definitions as AWS Step Functions state machines. At startup, setup
 * collects the workflow maps from every descriptor bean, deletes stored "workflow" records whose
 * name matches any of them, then inserts each one again. findByName trims the name, asks the
 * cached query service for the matching record, maps the first hit to WorkflowStructure and
 * converts its function definition into a StateMachine. Lookups only see workflows after setup has
 * stored them.
 */
package com.syvilin.cloud.workflow.awsonprem.impl;

import com.amazonaws.services.stepfunctions.builder.StateMachine;
import com.amazonaws.services.stepfunctions.builder.internal.DateModule;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvilin.cloud.workflow.awsonprem.EssentialWorkflowsDescriptor;
import com.syvilin.cloud.workflow.awsonprem.StateMachineRepo;
import com.syvilin.cloud.workflow.awsonprem.model.schema.WorkflowStructure;
import com.syvilin.structure.query.builder.StructureQuery;
import com.syvilin.structure.query.builder.criteria.BasicCriteria;
import com.syvilin.structure.query.builder.criteria.Criteria;
import com.syvilin.structure.service.CacheableStructureQueryService;
import com.syvilin.structure.service.StructureJsonMapper;
import com.syvilin.structure.service.StructureService;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Lombok's constructor covers all four final fields, so Spring injects them through it.
 */
@Service
@AllArgsConstructor
public class StateMachineRepoImpl implements StateMachineRepo {

    /**
     * Shared and configured once, so every conversion in getStateMachine uses the same settings:
     * null properties are left out and DateModule handles date fields.
     */
    private static final ObjectMapper AWS_STATE_MACHINE_MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL).registerModule(DateModule.INSTANCE);


    private final StructureJsonMapper structureJsonMapper;
    private final CacheableStructureQueryService cacheableStructureQueryService;
    private final StructureService structureService;
    /**
     * Spring fills this with every EssentialWorkflowsDescriptor bean, and setup merges all their
     * workflows.
     */
    private final List<EssentialWorkflowsDescriptor> essentialWorkflowsDescriptors;

    @PostConstruct
    public void setup() throws Exception {
        var allWorkflows = essentialWorkflowsDescriptors.stream()
                .map(EssentialWorkflowsDescriptor::essentialWorkflows).flatMap(Collection::stream)
                .collect(Collectors.toList());
        // The set drops repeated names, so the delete criterion lists each name once.
        var allNames = allWorkflows.stream().map(w -> w.get("name")).collect(Collectors.toSet());
        // Deleting by name before inserting means a restart does not leave the earlier copies of
        // these workflows next to the new ones.
        structureService.delete(StructureQuery.builder().type("workflow")
                .criteria(new Criteria.Builder[]{BasicCriteria.builder().member("$.name").type("in").value(allNames)})
                .build());
        for (var workflow : allWorkflows) {
            var capsule = new JSONObject();
            // Each workflow map is wrapped with its structure type "workflow" so it lands in the
            // same type that getStateMachine queries.
            capsule.put("query", new JSONObject(workflow));
            capsule.put("type", "workflow");
            structureService.insert("WORKFLOW_CORE", capsule);
        }
    }

    @Override
    public StateMachine findByName(String functionName) {
        // drop everything up to and including the first underscore
        if (functionName.contains("_")) {
            // For example, "team_approve_order" becomes "approve_order". A name without an
            // underscore is passed through unchanged.
            functionName = functionName.substring(functionName.indexOf("_") + 1);
        }
        return getStateMachine(functionName);
    }

    private StateMachine getStateMachine(String name) {
        List<Map<String, Object>> result = cacheableStructureQueryService.query(StructureQuery.builder().type("workflow")
                .criteria(new Criteria.Builder[]{BasicCriteria.builder().member("$.name").type("eq").value(name)})
                .build());
        // An empty or null result means the name was never stored, and it is reported as an
        // IllegalArgumentException.
        if (CollectionUtils.isEmpty(result)) {
            throw new IllegalArgumentException("Workflow " + name + " is not defined");
        }
        // Only the first matching record is used.
        var workflowStructure = result.get(0);
        WorkflowStructure workflow = structureJsonMapper.read(workflowStructure, WorkflowStructure.class);

        // Jackson fills StateMachine.Builder from the stored definition map, and build() produces
        // the final state machine.
        return AWS_STATE_MACHINE_MAPPER.convertValue(workflow.getFunctionDefinition(), StateMachine.Builder.class)
                .build();
    }

}
