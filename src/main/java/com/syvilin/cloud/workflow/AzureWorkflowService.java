/*
 * Runs a workflow as an HTTP POST to an Azure endpoint, and is active only under the
 * WORKFLOW_AZURE Spring profile. Utils resolves the endpoint address from the workflow's "name".
 * Only the "query" object of the caller's JSON input is sent, and the HTTP status decides
 * SUCCEEDED or FAILED. Every run is synchronous and no execution id is returned, so status lookup
 * is unsupported.
 */
package com.syvilin.cloud.workflow;

import com.syvilin.cloud.Utils;
import com.syvilin.cloud.workflow.awsonprem.model.WorkflowStructure;
import com.syvilin.common.exception.NotImplementedException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import lombok.extern.slf4j.Slf4j;
import org.json.JSONObject;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Slf4j
@Profile("WORKFLOW_AZURE")
@Service
public class AzureWorkflowService implements WorkflowService {

  private final Utils utils;
  private final HttpClient httpClient;

  public AzureWorkflowService(Utils utils) {
    this.utils = utils;
    // One HTTP/2 client is built per service and reused for every request.
    this.httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).build();
  }

  @Override
  public WorkflowExecutionResult instantiateWorkflow(
      WorkflowStructure workflow, String jsonInput) {
    // Both entry points make the same blocking call, so an "async" start also waits for the HTTP
    // response.
    return instantiateSyncWorkflow(workflow, jsonInput);
  }

  @Override
  public WorkflowExecutionResult instantiateSyncWorkflow(
      WorkflowStructure workflow, String jsonInput) {
    // Parsing happens before the try block, so input that is not a JSON object with a "query"
    // object throws to the caller instead of returning FAILED.
    JSONObject jsonObject = new JSONObject(jsonInput);
    JSONObject payload = jsonObject.getJSONObject("query");
    String address =
        utils.getWorkflowEndpoint((String) workflow.getFunctionDefinition().get("name"));
    try {
      HttpResponse<String> result = sendPost(address, payload.toString());
      if (HttpStatus.valueOf(result.statusCode()).is2xxSuccessful()) {
        // For example, a 200 or 204 response gives SUCCEEDED, and a 500 gives FAILED; the response
        // body is passed through in both cases.
        return new WorkflowExecutionResult(null, "SUCCEEDED", result.body(), null);
      } else {
        return new WorkflowExecutionResult(null, "FAILED", result.body(), null);
      }
    } catch (Exception exception) {
      // Network or URI errors are logged and turned into a FAILED result with no output rather
      // than rethrown.
      log.error(exception.getMessage());
      return new WorkflowExecutionResult(null, "FAILED", null, null);
    }
  }

  @Override
  public WorkflowExecutionResult getExecutionResult(String executionId) {
    // Runs never produce an execution id, so there is nothing to look up.
    throw new NotImplementedException();
  }

  private HttpResponse<String> sendPost(String address, String jsonInput) throws Exception {
    HttpRequest request =
        HttpRequest.newBuilder()
            .POST(HttpRequest.BodyPublishers.ofString(jsonInput))
            .uri(URI.create(address))
            .header("Content-Type", "application/json")
            .build();
    return httpClient.send(request, HttpResponse.BodyHandlers.ofString());
  }
}
