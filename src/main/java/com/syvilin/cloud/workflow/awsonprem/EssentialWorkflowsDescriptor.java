/*
 * Supplies a list of workflow definitions, each given as a key-value map.
 */
package com.syvilin.cloud.workflow.awsonprem;

import java.util.List;
import java.util.Map;

public interface EssentialWorkflowsDescriptor {

    List<Map<String, Object>> essentialWorkflows();
}
