package com.syvilin.cloud.workflow;

import com.syvilin.cloud.workflow.awsonprem.model.StateLog;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * What a workflow start or a status lookup gives back, whichever service ran it: the execution id,
 * its status name, its output as JSON text and, from the local engine, the debug logs.
 */
@Getter
@RequiredArgsConstructor
public class WorkflowExecutionResult {
  private final String id;
  private final String status;
  private final String output;
  private final List<StateLog> debug;
}
