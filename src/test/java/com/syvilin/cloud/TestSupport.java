package com.syvilin.cloud;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.syvilin.cloud.workflow.QuickWorkflowService;
import com.syvilin.cloud.workflow.WorkflowExecutionResult;
import com.syvilin.cloud.workflow.awsonprem.EssentialWorkflowsDescriptor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import standin.RemoteServicesStandIn;

/**
 * The tests' workflows, handed to the application as a caller's EssentialWorkflowsDescriptor, and
 * the stand-in from stubs/ that the tests call, started once on a free loopback port. The tests
 * add a route of their own to it: "/broken" and "/api/broken" answer 500 with the body "boom".
 */
@TestConfiguration
public class TestSupport {

    public static final HttpServer STAND_IN = startStandIn();

    public static final String STAND_IN_ADDRESS = "http://127.0.0.1:" + STAND_IN.getAddress().getPort();

    @Bean
    public EssentialWorkflowsDescriptor testWorkflows() throws IOException {
        List<Map<String, Object>> workflows = new ObjectMapper().readValue(
                TestSupport.class.getResource("/test-workflows.json"), new TypeReference<>() {});
        return () -> workflows;
    }

    /**
     * Reads an execution's result until it is no longer PENDING, for at most ten seconds.
     */
    public static WorkflowExecutionResult awaitResult(QuickWorkflowService service, String id) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try {
                WorkflowExecutionResult result = service.getExecutionResult(id);
                if (!"PENDING".equals(result.getStatus())) {
                    return result;
                }
            } catch (IllegalArgumentException notStoredYet) {
                // A sync result is stored in the background.
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Execution " + id + " did not complete");
    }

    private static HttpServer startStandIn() {
        try {
            HttpServer server = RemoteServicesStandIn.start(0);
            for (String path : List.of("/broken", "/api/broken")) {
                server.createContext(path, exchange -> {
                    byte[] body = "boom".getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(500, body.length);
                    exchange.getResponseBody().write(body);
                    exchange.close();
                });
            }
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
