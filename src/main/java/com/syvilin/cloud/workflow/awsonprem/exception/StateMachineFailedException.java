/*
 * Unchecked exception that signals a failed state or state machine run and carries only a message,
 * with no cause attached.
 */
package com.syvilin.cloud.workflow.awsonprem.exception;

public class StateMachineFailedException extends RuntimeException {

    public StateMachineFailedException(String message) {
        super(message);
    }
}
