/*
 * PENDING is set on async records before their background execution finishes.
 */
package com.syvilin.cloud.workflow.awsonprem.model;

public enum ExecutionResultStatus {
    SUCCEEDED, FAILED, PENDING
}
