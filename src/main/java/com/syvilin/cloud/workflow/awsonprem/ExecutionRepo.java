/*
 * Persistence contract for execution results: find one by execution id, insert a new one and get
 * back a map, or update the record with a given id and version.
 */
package com.syvilin.cloud.workflow.awsonprem;

import com.syvilin.cloud.workflow.awsonprem.model.ExecutionResult;

import java.util.Map;

public interface ExecutionRepo {

    ExecutionResult findById(String executionId);

    Map<String, Object> insertExecution(ExecutionResult executionResult);

    void updateExecution(ExecutionResult executionResult, String id, Integer version);
}
