/*
 * Runs a workflow synchronously by POSTing the "query" object from the caller's JSON to an
 * on-premise endpoint made from the configured host plus the workflow's function name. It then
 * maps the HTTP status to a SUCCEEDED or FAILED result. The bean exists only under the
 * WORKFLOW_ON_PREMISE profile, and since no execution id is ever returned, results cannot be
 * looked up later.
 */
package com.syvilin.cloud.workflow;

import com.syvilin.cloud.workflow.awsonprem.model.WorkflowStructure;
import com.syvilin.common.exception.NotImplementedException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import lombok.extern.slf4j.Slf4j;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Slf4j
@Profile({"WORKFLOW_ON_PREMISE"})
@Service
public class OnPremiseWorkflowService implements WorkflowService {

    @Value("${onpremise.host}")
    private String host;

    private final HttpClient httpClient = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_2)
            .build();

    @Override
    public WorkflowExecutionResult instantiateWorkflow(WorkflowStructure workflow, String jsonInput) {
        return instantiateSyncWorkflow(workflow, jsonInput);
    }


    @Override
    public WorkflowExecutionResult instantiateSyncWorkflow(WorkflowStructure workflow, String jsonInput) {
        String functionName = (String) workflow.getFunctionDefinition().get("name");
        // Parsing happens before the try, so malformed input or a missing "query" object throws to
        // the caller instead of yielding FAILED.
        JSONObject jsonObject = new JSONObject(jsonInput);
        JSONObject payload = jsonObject.getJSONObject("query");

        try {
            var response = sendPost(host + functionName, payload.toString());
            // HttpStatus.valueOf throws on unknown codes, which ends in the catch as FAILED.
            if (HttpStatus.valueOf(response.statusCode()).is2xxSuccessful()) {
                return new WorkflowExecutionResult(null, "SUCCEEDED", response.body(), null);
            } else {
                return new WorkflowExecutionResult(null, "FAILED", response.body(), null);
            }
        } catch (Exception ex) {
            log.error(ex.getMessage());
            // Transport failures return FAILED with a null body and only the message is logged.
            return new WorkflowExecutionResult(null, "FAILED", null, null);
        }
    }


    @Override
    public WorkflowExecutionResult getExecutionResult(String executionId) {
        throw new NotImplementedException();
    }

    private HttpResponse<String> sendPost(String address, String jsonInput) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .POST(HttpRequest.BodyPublishers.ofString(jsonInput))
                .uri(URI.create(address))
                .header("Content-Type", "application/json")
                .build();

        return httpClient.send(request, HttpResponse.BodyHandlers.ofString());
    }
}
