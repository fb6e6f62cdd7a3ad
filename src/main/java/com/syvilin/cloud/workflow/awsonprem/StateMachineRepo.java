/*
 * Defines a lookup that returns an AWS Step Functions state machine by workflow name.
 */
package com.syvilin.cloud.workflow.awsonprem;

import com.amazonaws.services.stepfunctions.builder.StateMachine;

public interface StateMachineRepo {
    public StateMachine findByName(String name);
}
