/*
 * Shared constants: resource identifiers for API Gateway calls and for the three forms of starting
 * another state machine, with StartExecution grouping those forms so one membership test covers
 * all of them, plus error, cause and debug keys.
 */
package com.syvilin.cloud.workflow.awsonprem;

import java.util.List;

public interface StateMachineConstants {

    String ApiGatewayInvoke = "arn:aws:states:::apigateway:invoke";
    String StartExecutionSync = "arn:aws:states:::states:startExecution.sync";
    String StartExecutionSync2 = "arn:aws:states:::states:startExecution.sync:2";
    String StartExecutionAsync = "arn:aws:states:::states:startExecution";
    List<String> StartExecution = List.of(StartExecutionSync, StartExecutionSync2, StartExecutionAsync);
    String ERROR = "error";
    String CAUSE = "cause";
    String DEBUG = "DEBUG";

}
