/*
 * Routes a Task state to an invoker chosen by its resource string: the API Gateway invoke resource
 * goes to ApiGatewayStateInvoker, resources that StateMachineConstants.StartExecution contains go
 * to AnotherMachineStateInvoker, and any other resource throws IllegalStateException.
 */
package com.syvilin.cloud.workflow.awsonprem.impl;

import com.amazonaws.services.stepfunctions.builder.states.TaskState;
import com.syvilin.cloud.workflow.awsonprem.AnotherMachineStateInvoker;
import com.syvilin.cloud.workflow.awsonprem.ApiGatewayStateInvoker;
import com.syvilin.cloud.workflow.awsonprem.StateMachineConstants;
import com.syvilin.cloud.workflow.awsonprem.TaskStateInvoker;
import com.syvilin.cloud.workflow.awsonprem.model.Execution;

import org.springframework.stereotype.Service;

@Service
public class TaskStateInvokerImpl implements TaskStateInvoker {

    private final ApiGatewayStateInvoker apiGatewayStateInvoker;
    private final AnotherMachineStateInvoker anotherMachineStateInvoker;

    @Override
    public Object execute(TaskState state, Execution execution) {
        // An exact, case-sensitive match is checked first; a null resource throws
        // NullPointerException here rather than the IllegalStateException below.
        if (state.getResource().equals(StateMachineConstants.ApiGatewayInvoke)) {
            return apiGatewayStateInvoker.execute(state, execution);
        } else if (StateMachineConstants.StartExecution.contains(state.getResource())) {
            // Whatever the chosen invoker returns is passed back unchanged.
            return anotherMachineStateInvoker.execute(state, execution);
        }
        throw new IllegalStateException("Could not understand resource " + state.getResource());
    }

    public TaskStateInvokerImpl(ApiGatewayStateInvoker apiGatewayStateInvoker, AnotherMachineStateInvoker anotherMachineStateInvoker) {
        this.apiGatewayStateInvoker = apiGatewayStateInvoker;
        this.anotherMachineStateInvoker = anotherMachineStateInvoker;
    }
}
