/*
 * Turns a stored workflow's functionDefinition map into a Step Functions StateMachine: Jackson
 * binds the map onto StateMachine.Builder, then the builder is built.
 */
package com.syvilin.cloud.workflow.awsonprem.impl;

import com.amazonaws.services.stepfunctions.builder.StateMachine;
import com.amazonaws.services.stepfunctions.builder.internal.DateModule;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvilin.cloud.workflow.awsonprem.WorkflowToStateMachineMapper;
import com.syvilin.cloud.workflow.awsonprem.model.WorkflowStructure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class WorkflowToStateMachineMapperImpl implements WorkflowToStateMachineMapper {

    private static final Logger log = LoggerFactory.getLogger(WorkflowToStateMachineMapperImpl.class);

    /**
     * One configured ObjectMapper is shared by all calls. NON_NULL leaves null fields out, and
     * DateModule supplies the builder library's date handling.
     */
    private static final ObjectMapper AWS_STATE_MACHINE_MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .registerModule(DateModule.INSTANCE);

    @Override
    public StateMachine fromWorkflow(WorkflowStructure workflow) {
        // A definition that does not bind to the builder surfaces as the IllegalArgumentException
        // that convertValue throws.
        return AWS_STATE_MACHINE_MAPPER.convertValue(workflow.getFunctionDefinition(), StateMachine.Builder.class).build();
    }

}
