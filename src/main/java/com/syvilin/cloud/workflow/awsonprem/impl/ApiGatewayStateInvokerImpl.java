/*
 * Runs a task state as an HTTP request described by its parameters: endpoint, path, method,
 * headers and request body. Endpoint and path are rewritten by replacement rules in the
 * execution's config. Headers get a JSON content type by default plus any configured additions.
 * The enriched body is sent with the JDK HttpClient, and request and response details are logged
 * on the execution. A 2xx reply becomes a map of parsed body, status code and headers; any other
 * status, or any error along the way, raises StateMachineFailedException.
 */
package com.syvilin.cloud.workflow.awsonprem.impl;

import com.amazonaws.services.stepfunctions.builder.states.TaskState;
import com.syvilin.cloud.workflow.awsonprem.ApiGatewayStateInvoker;
import com.syvilin.cloud.workflow.awsonprem.ObjectValueEnricher;
import com.syvilin.cloud.workflow.awsonprem.exception.StateMachineFailedException;
import com.syvilin.cloud.workflow.awsonprem.model.Execution;
import com.syvilin.cloud.workflow.awsonprem.utils.JsonUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class ApiGatewayStateInvokerImpl implements ApiGatewayStateInvoker {

    private static final Logger log = LoggerFactory.getLogger(ApiGatewayStateInvokerImpl.class);
    private final JsonUtil jsonUtil;
    private final ObjectValueEnricher objectValueEnricher;
    private final HttpClient httpClient;

    public ApiGatewayStateInvokerImpl(JsonUtil jsonUtil, ObjectValueEnricher objectValueEnricher) {
        this.jsonUtil = jsonUtil;
        this.objectValueEnricher = objectValueEnricher;
        // One client is built per bean and shared by all calls; it prefers HTTP/2, and the JDK
        // client falls back to HTTP/1.1 when the server does not offer it.
        this.httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).build();
    }

    @Override
    public Object execute(TaskState state, Execution execution) {
        String responseBody;
        try {
            Map<String, Object> params = jsonUtil.readMap(state.getParameters());

            String address = getAddress(params, execution);

            Object requestBody = params.get("RequestBody");
            // The body object is enriched in place before it is serialised, so the sent text and
            // the logged text agree.
            objectValueEnricher.enrich(requestBody, execution);
            String requestBodyStr = jsonUtil.write(requestBody);

            execution.addLogDetail("ApiRequestBody", requestBodyStr);
            // The response body and status are logged before the status check, so failed calls
            // keep their details as well.
            HttpResponse<String> response = send(getMethod(params), address, getHeaders(params, execution), requestBodyStr);
            execution.addLogDetail("ApiResponseBody", response.body());
            execution.addLogDetail("ApiResponseStatus", String.valueOf(response.statusCode()));

            // HttpStatus.valueOf throws for a code Spring has no constant for, and that ends up in
            // the catch below like any other error.
            if (HttpStatus.valueOf(response.statusCode()).is2xxSuccessful()) {
                return new HashMap<>(){{
                    put("ResponseBody", jsonUtil.read(response.body()));
                    put("StatusCode", response.statusCode());
                    put("Headers", response.headers().map());
                }};
            }
            // A non-2xx reply is kept here and thrown after the try, so its raw body becomes the
            // exception message instead of being replaced by the generic message in the catch.
            responseBody = response.body();
        } catch (Exception e) {
            // Any error, such as a network or parse failure, is logged at info level and replaced
            // by a message naming the state's type, resource and comment; the original exception
            // is not attached.
            log.info(e.getMessage());
            throw new StateMachineFailedException("Could not execute state " + state.getType() + " " + state.getResource() + " " + state.getComment());
        }
        throw new StateMachineFailedException(responseBody);
    }

    /**
     * Builds the request with the given method and body text, sending an empty string when the
     * body is null. Every value of every header is added on its own, so a header with several
     * values is repeated.
     */
    private HttpResponse<String> send(String method, String address, Map<String, List<String>> headers, String jsonInput) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .method(method, HttpRequest.BodyPublishers.ofString(jsonInput != null ? jsonInput : ""))
                .uri(URI.create(address));
        headers.forEach((key, values) -> values.forEach(value -> builder.header(key, value)));
        HttpRequest request = builder.build();
        return httpClient.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A blank or missing Method falls back to GET; any other value is passed through as given.
     */
    private String getMethod(Map<String, Object> params) {
        String requestedMethod = (String) params.get("Method");
        return StringUtils.isNotBlank(requestedMethod) ? requestedMethod : "GET";
    }

    /**
     * Builds the full URL from ApiEndpoint and Path after applying the config's replacement maps
     * to each. Keys are treated as regular expressions because replaceAll is used, and they run in
     * the map's iteration order, so one rule can rewrite another rule's output.
     */
    private String getAddress(Map<String, Object> params, Execution execution) {
        String apiEndpoint = (String) params.get("ApiEndpoint");
        if (execution.getConfig().containsKey("ApiEndpointReplacements")) {
            Map<String, String> replacements = (Map<String, String>) execution.getConfig().get("ApiEndpointReplacements");
            for (String key : replacements.keySet()) {
                String value = replacements.get(key);
                apiEndpoint = apiEndpoint.replaceAll(key, value);
            }
        }
        String path = (String) params.get("Path");
        if (execution.getConfig().containsKey("ApiPathReplacements")) {
            Map<String, String> replacements = (Map<String, String>) execution.getConfig().get("ApiPathReplacements");
            for (String key : replacements.keySet()) {
                String value = replacements.get(key);
                path = path.replaceAll(key, value);
            }
        }
        return (apiEndpoint.startsWith("http://") || apiEndpoint.startsWith("https://") ? "" : "https://")
                +  apiEndpoint + (((apiEndpoint.endsWith("/")) || path.startsWith("/")) ? "" : "/") + path;
    }

    private Map<String, List<String>> getHeaders(Map<String, Object> params, Execution execution) {
        // The state's Headers map is expected to hold a list of values for each name; when it is
        // absent, an empty map is used.
        Map<String, List<String>> headers = params.containsKey("Headers") ? (Map<String, List<String>>) params.get("Headers") : new HashMap<>();
        // Content-Type defaults to application/json only when neither of these two exact spellings
        // is present; other casings are not detected.
        if (!headers.containsKey("Content-Type") && !headers.containsKey("content-type")) {
            headers.put("Content-Type", List.of("application/json"));
        }

        // Each configured addition replaces any header of the same name from the state with a
        // single value, e.g. a configured Authorization overrides one given in the parameters.
        if (execution.getConfig().containsKey("ApiHeadersAddition")) {
            Map<String, String> additions = (Map<String, String>) execution.getConfig().get("ApiHeadersAddition");
            for (String key : additions.keySet()) {
                String value = additions.get(key);
                headers.put(key, List.of(value));
            }
        }

        return headers;
    }
}
