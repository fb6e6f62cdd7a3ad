/*
 * Runs the same orders and broken workflows under the three profiles that hand execution to a
 * remote service. Each nested class starts its own context, with addresses pointed at the test
 * HTTP server or at loopback port 1. WORKFLOW_AWS talks to a Step Functions endpoint and can
 * describe executions. WORKFLOW_AZURE and WORKFLOW_ON_PREMISE post the input's query to an HTTP
 * function and share their tests through two abstract classes, one for a reachable address and one
 * for an unreachable one.
 */
package com.syvilin.cloud.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.stepfunctions.model.ExecutionDoesNotExistException;
import com.jayway.jsonpath.JsonPath;
import com.syvilin.cloud.CloudApplication;
import com.syvilin.cloud.TestSupport;
import com.syvilin.common.exception.NotImplementedException;

import java.util.Map;

import org.json.JSONException;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

/**
 * The profiles that hand a workflow to a remote service, each in its own context against the
 * stand-in; the tests' own route on it answers 500, and port 1 on loopback has no listener.
 */
class RemoteWorkflowServicesTest {

    @Nested
    @SpringBootTest(classes = {CloudApplication.class, TestSupport.class})
    @ActiveProfiles("WORKFLOW_AWS")
    class Aws {
        // The endpoint setting makes Utils build a client for this address instead of AWS, with
        // host prefix injection off so that sync starts reach the same host.
        @DynamicPropertySource
        static void stepFunctions(DynamicPropertyRegistry registry) {
            registry.add("cloud.aws.step-functions-endpoint", () -> TestSupport.STAND_IN_ADDRESS);
        }

        @Autowired
        private QuickWorkflowService quickWorkflowService;

        @Test
        void runsOnStepFunctionsAndDescribesTheExecution() {
            WorkflowExecutionResult sync = quickWorkflowService.instantiateSyncWorkflow("orders", "{\"id\":1}");
            assertEquals("SUCCEEDED", sync.getStatus());
            assertEquals("{\"id\":1}", sync.getOutput());
            // Execution ARNs carry the region, the account and the environment-prefixed workflow
            // name dev_orders, the prefix that getWorkflowArn adds.
            assertTrue(sync.getId().startsWith("arn:aws:states:us-east-1:000000000000:execution:dev_orders:"), sync.getId());

            // An async start reports PENDING, yet describing it right away already shows
            // SUCCEEDED, with the input echoed as output.
            WorkflowExecutionResult started = quickWorkflowService.instantiateWorkflow("orders", "{\"id\":2}");
            assertEquals("PENDING", started.getStatus());
            WorkflowExecutionResult described = quickWorkflowService.getExecutionResult(started.getId());
            assertEquals(started.getId(), described.getId());
            assertEquals("SUCCEEDED", described.getStatus());
            assertEquals("{\"id\":2}", described.getOutput());

            // An ARN the server does not know surfaces as the SDK's ExecutionDoesNotExistException
            // rather than as a FAILED result.
            assertThrows(ExecutionDoesNotExistException.class, () -> quickWorkflowService.getExecutionResult(started.getId() + "x"));
        }
    }

    /**
     * What the two HTTP function profiles share; each subclass is one of them, reachable.
     */
    abstract static class HttpFunction {
        /**
         * This class is not annotated itself, so its tests run only inside the annotated
         * subclasses, which supply the context and the expected request path.
         */
        @Autowired
        private QuickWorkflowService quickWorkflowService;

        abstract String path();

        @Test
        void postsTheQueryAndPassesTheReplyOn() {
            // Sync and async starts are both expected to succeed at once with the echoed request:
            // the path for orders and, as body, the input's query object without the other fields.
            for (WorkflowExecutionResult result : new WorkflowExecutionResult[] {
                    quickWorkflowService.instantiateSyncWorkflow("orders", "{\"query\":{\"id\":1},\"other\":2}"),
                    quickWorkflowService.instantiateWorkflow("orders", "{\"query\":{\"id\":1}}")}) {
                assertEquals("SUCCEEDED", result.getStatus());
                assertEquals(path(), JsonPath.read(result.getOutput(), "$.path"));
                assertEquals(Map.of("id", 1), JsonPath.read(result.getOutput(), "$.body"));
            }
        }

        @Test
        void failingRepliesBadInputAndStatusLookups() {
            // The broken route answers 500 with boom, which becomes a FAILED result carrying the
            // reply as output. Input without a query field throws JSONException, and status
            // lookups are not implemented for these profiles.
            WorkflowExecutionResult broken = quickWorkflowService.instantiateSyncWorkflow("broken", "{\"query\":{}}");
            assertEquals("FAILED", broken.getStatus());
            assertEquals("boom", broken.getOutput());
            assertThrows(JSONException.class, () -> quickWorkflowService.instantiateSyncWorkflow("orders", "{\"id\":1}"));
            assertThrows(NotImplementedException.class, () -> quickWorkflowService.getExecutionResult("any"));
        }
    }

    @Nested
    @SpringBootTest(classes = {CloudApplication.class, TestSupport.class})
    @ActiveProfiles("WORKFLOW_AZURE")
    class Azure extends HttpFunction {
        @DynamicPropertySource
        static void endpoint(DynamicPropertyRegistry registry) {
            // getWorkflowEndpoint appends / when it is missing, so orders is posted to
            // /api/orders.
            registry.add("cloud.azure.workflow-endpoint", () -> TestSupport.STAND_IN_ADDRESS + "/api");
        }

        @Override
        String path() {
            return "/api/orders";
        }
    }

    @Nested
    @SpringBootTest(classes = {CloudApplication.class, TestSupport.class})
    @ActiveProfiles("WORKFLOW_ON_PREMISE")
    class OnPremise extends HttpFunction {
        @DynamicPropertySource
        static void host(DynamicPropertyRegistry registry) {
            // With this host, the orders workflow is expected at /orders.
            registry.add("onpremise.host", () -> TestSupport.STAND_IN_ADDRESS + "/");
        }

        @Override
        String path() {
            return "/orders";
        }
    }

    /**
     * The two HTTP function profiles with an address that nobody listens on.
     */
    abstract static class Unreachable {
        @Autowired
        private QuickWorkflowService quickWorkflowService;

        /**
         * Nothing listens on loopback port 1, so the post fails and the result is FAILED with no
         * output, rather than an exception.
         */
        @Test
        void anUnreachableAddressGivesFailedWithoutOutput() {
            WorkflowExecutionResult result = quickWorkflowService.instantiateSyncWorkflow("orders", "{\"query\":{}}");
            assertEquals("FAILED", result.getStatus());
            assertNull(result.getOutput());
        }
    }

    @Nested
    @SpringBootTest(classes = {CloudApplication.class, TestSupport.class})
    @ActiveProfiles("WORKFLOW_AZURE")
    @TestPropertySource(properties = "cloud.azure.workflow-endpoint=http://127.0.0.1:1/api/")
    class AzureUnreachable extends Unreachable {
    }

    @Nested
    @SpringBootTest(classes = {CloudApplication.class, TestSupport.class})
    @ActiveProfiles("WORKFLOW_ON_PREMISE")
    @TestPropertySource(properties = "onpremise.host=http://127.0.0.1:1/")
    class OnPremiseUnreachable extends Unreachable {
    }
}
