/*
 * Stores workflow execution results as "workflowExecution" structures through the structure
 * service and reads them back by id. Inserts and updates flatten an ExecutionResult into a plain
 * map with mapResultToObject, which leaves out optional fields that are null. Every public call
 * runs in its own new transaction. A scheduled job deletes records whose completion time is more
 * than 30 minutes old, so stored results are short-lived.
 */
package com.syvilin.cloud.workflow.awsonprem.impl;

import com.syvilin.cloud.workflow.awsonprem.ExecutionRepo;
import com.syvilin.cloud.workflow.awsonprem.model.ExecutionResult;
import com.syvilin.structure.query.builder.StructureQuery;
import com.syvilin.structure.query.builder.criteria.BasicCriteria;
import com.syvilin.structure.service.StructureJsonMapper;
import com.syvilin.structure.service.StructureService;
import com.syvilin.structure.service.model.StructureCreateRequest;
import com.syvilin.structure.service.model.StructureUpdateRequest;
import com.syvilin.utils.InstantModule;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(propagation = Propagation.REQUIRES_NEW)
@RequiredArgsConstructor
public class ExecutionRepoImpl implements ExecutionRepo {

    private static final Logger log = LoggerFactory.getLogger(ExecutionRepoImpl.class);

    private final StructureService structureService;

    private final StructureJsonMapper structureJsonMapper;

    @Override
    public ExecutionResult findById(String id) {
        // The id must be a UUID string; anything else fails in UUID.fromString before the query
        // runs.
        Map<String, Object> result = structureService.queryById("workflowExecution", UUID.fromString(id));
        return structureJsonMapper.read(result, ExecutionResult.class);
    }

    @Override
    public Map<String, Object> insertExecution(ExecutionResult currentResult) {
        try {
            StructureCreateRequest request = StructureCreateRequest.of(
                    "WORKFLOW_EXECUTOR",
                    "workflowExecution",
                    mapResultToObject(currentResult)
            );
            // The record keeps the execution's own id, so findById can later read it back only if
            // that id is a UUID string.
            request.setId(currentResult.getId());
            return structureService.create(request);
        } catch (Exception e) {
            // Any failure, checked or not, leaves as an unchecked exception, which also rolls back
            // this call's own transaction.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void updateExecution(ExecutionResult executionResult, String id, Integer version) {
        try {
            StructureUpdateRequest request = StructureUpdateRequest.of(
                    "WORKFLOW_EXECUTOR",
                    "workflowExecution",
                    mapResultToObject(executionResult)
            );
            // The caller supplies both the target id and the version it holds; the full field map
            // built from the result is sent with them.
            request.setId(id);
            request.setVersion(version);
            structureService.update(request);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Status is always written, by enum name, so a result without a status fails here. The three
     * required fields are written even when null, while the optional ones are added only when
     * present.
     */
    private Map<String, Object> mapResultToObject(ExecutionResult currentResult) {
        Map<String, Object> execution = new HashMap<>();
        execution.put("executedAtUtc", currentResult.getExecutedAtUtc());
        execution.put("workflowName", currentResult.getWorkflowName());
        execution.put("status", currentResult.getStatus().name());
        if (currentResult.getCompletedAtUtc() != null)
            execution.put("completedAtUtc", currentResult.getCompletedAtUtc());

        if (currentResult.getDebug() != null)
            execution.put("debug", structureJsonMapper.convertToGenerics(currentResult.getDebug()));

        if (currentResult.getOutput() != null)
            execution.put("output", currentResult.getOutput());

        if (currentResult.getErrorMessage() != null)
            execution.put("errorMessage", currentResult.getErrorMessage());

        if (currentResult.getFailingState() != null)
            execution.put("failingState", currentResult.getFailingState());
        return execution;
    }

    /**
     * A fixed delay of 300000 ms means five minutes from the end of one purge to the start of the
     * next, so runs never overlap.
     */
    @Scheduled(fixedDelay = 300000)
    public void purgeExecutions() {
        this.deleteOldExecutions();
    }

    /**
     * Example: a run at 12:00 builds a cutoff of 11:30, converted to an SQL datetime value, and
     * deletes every workflowExecution whose completedAtUtc compares less than it.
     */
    private void deleteOldExecutions() {
        try {
            // Delete all executions completed more than 30 minutes ago.
            structureService.delete(StructureQuery.builder()
                    .type("workflowExecution")
                    .criteria(BasicCriteria.builder()
                            .member("$.completedAtUtc")
                            .type("lt")
                            .value(InstantModule.instantToSqlDateTime(Instant.now().minus(30, ChronoUnit.MINUTES)))
                    ).build()
            );
        } catch (Exception e) {
            // The failure propagates out of the scheduled run, wrapped as unchecked.
            throw new RuntimeException(e);
        }
    }

}
