/*
 * Contract for changing an object in place using data from an execution.
 */
package com.syvilin.cloud.workflow.awsonprem;

import com.syvilin.cloud.workflow.awsonprem.model.Execution;

public interface ObjectValueEnricher {

    void enrich(Object object, Execution execution);
}
