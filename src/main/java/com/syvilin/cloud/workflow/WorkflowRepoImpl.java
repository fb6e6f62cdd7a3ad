/*
 * Stores workflow definitions as "workflow" structures and reads them back by name. At startup it
 * gathers the essential workflows from every descriptor bean and loads the stored copies with a
 * single query. It then creates each missing definition and updates any with a higher
 * workflowVersion. Lookups by name go through the cacheable query service and map the first match
 * to a WorkflowStructure.
 */
package com.syvilin.cloud.workflow;

import com.syvilin.cloud.workflow.awsonprem.EssentialWorkflowsDescriptor;
import com.syvilin.cloud.workflow.awsonprem.model.WorkflowStructure;
import com.syvilin.structure.query.builder.StructureQuery;
import com.syvilin.structure.query.builder.criteria.BasicCriteria;
import com.syvilin.structure.service.CacheableStructureQueryService;
import com.syvilin.structure.service.StructureJsonMapper;
import com.syvilin.structure.service.StructureService;
import com.syvilin.structure.service.model.StructureCreateRequest;
import com.syvilin.structure.service.model.StructureUpdateRequest;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class WorkflowRepoImpl implements WorkflowRepo {
  private final StructureJsonMapper structureJsonMapper;
  private final CacheableStructureQueryService cacheableStructureQueryService;
  private final StructureService structureService;
  /**
   * Every EssentialWorkflowsDescriptor bean in the context is injected; their lists are merged in
   * setup.
   */
  private final List<EssentialWorkflowsDescriptor> essentialWorkflowsDescriptors;

  @PostConstruct
  public void setup() throws Exception {
    List<Map<String, Object>> allWorkflows =
        essentialWorkflowsDescriptors.stream()
            .map(EssentialWorkflowsDescriptor::essentialWorkflows)
            .flatMap(Collection::stream)
            .toList();
    Set<String> allNames =
        allWorkflows.stream()
            .map(w -> (String) w.get("name"))
            .collect(Collectors.toSet());

    // One "in" query on $.name fetches all stored copies up front, instead of one query per
    // workflow.
    List<Map<String, Object>> existingWorkflows =
        structureService.query(
            StructureQuery.builder()
                .type("workflow")
                .criteria(
                    BasicCriteria.builder()
                        .member("$.name")
                        .type("in")
                        .value(allNames))
                .build());

    // Each essential workflow is matched against the snapshot taken before this loop, not against
    // records created inside it.
    for (Map<String, Object> essentialWorkflow : allWorkflows) {
      createOrUpdate(essentialWorkflow, existingWorkflows);
    }
  }

  @Override
  public WorkflowStructure findWorkflowByName(String functionName) {
    // Everything up to and including the first underscore is dropped. For example, "dev_orderFlow"
    // becomes "orderFlow" and "a_b_c" becomes "b_c"; a name with no underscore is used as is.
    if (functionName.contains("_")) {
      functionName = functionName.substring(functionName.indexOf("_") + 1);
    }
    return getWorkflow(functionName);
  }

  @SuppressWarnings("unchecked")
  private WorkflowStructure getWorkflow(String name) {
    List<Map<String, Object>> result =
        cacheableStructureQueryService.query(
            StructureQuery.builder()
                .type("workflow")
                .criteria(BasicCriteria.builder().member("$.name").type("eq").value(name))
                .build());
    // A null or empty result both mean the name is not stored.
    if (CollectionUtils.isEmpty(result)) {
      throw new IllegalArgumentException("Workflow " + name + " is not defined");
    }
    // If several records share the name, the first one returned is used.
    Map<String, Object> workflowStructure = result.get(0);
    return structureJsonMapper.read(workflowStructure, WorkflowStructure.class);
  }

  private void createOrUpdate(
      Map<String, Object> essentialWorkflow, List<Map<String, Object>> existingWorkflows) {
    Map<String, Object> existingWorkflow =
        findExistingWorkflow(essentialWorkflow, existingWorkflows);
    if (existingWorkflow != null) {
      Integer existingWorkflowVersion = (Integer) existingWorkflow.get("workflowVersion");
      Integer workflowVersion = (Integer) essentialWorkflow.get("workflowVersion");

      // A stored copy with no workflowVersion is always replaced. Otherwise replacement needs a
      // strictly higher version: stored 2 and essential 3 updates, while stored 3 and essential 3
      // keeps the stored copy. When the stored version is set, the essential workflow must carry
      // an Integer workflowVersion, because the comparison unboxes it.
      if (existingWorkflowVersion == null || workflowVersion > existingWorkflowVersion) {
        StructureUpdateRequest request =
            StructureUpdateRequest.of("WORKFLOW_CORE", "workflow", essentialWorkflow);
        // The update reuses the stored record's id and version, so it overwrites that record
        // instead of adding another.
        request.setId((String) existingWorkflow.get("id"));
        request.setVersion((Integer) existingWorkflow.get("version"));
        structureService.update(request);
      }
    } else {
      structureService.create(
          StructureCreateRequest.of("WORKFLOW_CORE", "workflow", essentialWorkflow));
    }
  }

  private Map<String, Object> findExistingWorkflow(
      Map<String, Object> essentialWorkflow, List<Map<String, Object>> existingWorkflows) {
    // Matching is by exact equals on "name" and returns the first stored workflow that matches, or
    // null when none does.
    Object name = essentialWorkflow.get("name");
    for (Map<String, Object> existingWorkflow : existingWorkflows) {
      if (existingWorkflow.get("name").equals(name)) {
        return existingWorkflow;
      }
    }
    return null;
  }
}
