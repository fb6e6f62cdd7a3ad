/*
 * Stand-in for the remote services that can't be had here: AWS Step Functions and the HTTP
 * functions that the WORKFLOW_AZURE and WORKFLOW_ON_PREMISE profiles and the local engine's
 * apigateway:invoke tasks call. A small HTTP server on loopback, on the port given (default 8089).
 * - Step Functions' JSON protocol for StartExecution, StartSyncExecution and DescribeExecution:
 *   every execution runs as a pass-through machine (SUCCEEDED, output = input) and is kept by its
 *   execution ARN; an unknown ARN gets ExecutionDoesNotExist.
 * - Any other request: 200 with an echo of its method, path, headers and body parsed as JSON.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RemoteServicesStandIn {

    private static final String AMZ_JSON = "application/x-amz-json-1.0";

    private final Map<String, JSONObject> executions = new ConcurrentHashMap<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new RemoteServicesStandIn()::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stand-in listening on " + server.getAddress());
    }

    /**
     * Requests are served here without any check of their signature or credentials, unlike Step
     * Functions, which rejects a request that lacks a valid AWS Signature Version 4.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        if (target == null || !target.startsWith("AWSStepFunctions.")) {
            JSONObject echo = new JSONObject()
                    .put("method", exchange.getRequestMethod())
                    .put("path", exchange.getRequestURI().getPath())
                    .put("headers", new JSONObject(exchange.getRequestHeaders()))
                    .put("body", parse(body));
            reply(exchange, 200, "application/json", echo);
            return;
        }
        JSONObject request = new JSONObject(body);
        switch (target.substring("AWSStepFunctions.".length())) {
            case "StartExecution" -> {
                JSONObject execution = run(request);
                reply(exchange, 200, AMZ_JSON, new JSONObject()
                        .put("executionArn", execution.get("executionArn"))
                        .put("startDate", execution.get("startDate")));
            }
            case "StartSyncExecution" -> reply(exchange, 200, AMZ_JSON, run(request));
            case "DescribeExecution" -> {
                String arn = request.getString("executionArn");
                JSONObject execution = executions.get(arn);
                if (execution == null) {
                    reply(exchange, 400, AMZ_JSON, new JSONObject()
                            .put("__type", "ExecutionDoesNotExist")
                            .put("message", "Execution Does Not Exist: '" + arn + "'"));
                } else {
                    reply(exchange, 200, AMZ_JSON, execution);
                }
            }
            default -> reply(exchange, 400, AMZ_JSON, new JSONObject()
                    .put("__type", "UnknownOperationException")
                    .put("message", "Unknown operation " + target));
        }
    }

    private JSONObject run(JSONObject request) {
        // Any state machine ARN is accepted here, while Step Functions answers
        // StateMachineDoesNotExist for a machine it doesn't have.
        String stateMachineArn = request.getString("stateMachineArn");
        String name = request.optString("name", UUID.randomUUID().toString());
        String executionArn = stateMachineArn.replace(":stateMachine:", ":execution:") + ":" + name;
        double now = System.currentTimeMillis() / 1000.0;
        String input = request.optString("input", "{}");
        JSONObject execution = new JSONObject()
                .put("executionArn", executionArn)
                .put("stateMachineArn", stateMachineArn)
                .put("name", name)
                .put("status", "SUCCEEDED")
                .put("startDate", now)
                .put("stopDate", now)
                .put("input", input)
                .put("output", input);
        // A later start with a name already used replaces the kept execution here, unlike Step
        // Functions, where a Standard machine returns the existing execution for the same input
        // and ExecutionAlreadyExists for a different one.
        executions.put(executionArn, execution);
        return execution;
    }

    private static Object parse(String body) {
        if (body.isBlank()) {
            return JSONObject.NULL;
        }
        try {
            return new JSONTokener(body).nextValue();
        } catch (JSONException e) {
            return body;
        }
    }

    private static void reply(HttpExchange exchange, int status, String contentType, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
