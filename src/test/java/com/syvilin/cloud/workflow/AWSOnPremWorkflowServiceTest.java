/*
 * Runs the workflows of the test workflow file through the local engine chosen by the
 * WORKFLOW_AWS_ON_PREM profile and checks the outcomes: choice routing and its condition trace,
 * result paths, map iteration, API tasks against the test HTTP server, nested workflow starts,
 * fail states and unknown state types. Most checks go through QuickWorkflowService, while those
 * that need the error message or failing state call StateMachineService directly through run.
 * Further tests cover storing executions and reading them back by id, the version rule applied
 * when workflows are set up at startup, purging of old executions, and a context with debug
 * logging off.
 */
package com.syvilin.cloud.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jayway.jsonpath.JsonPath;
import com.syvilin.cloud.CloudApplication;
import com.syvilin.cloud.TestSupport;
import com.syvilin.cloud.workflow.awsonprem.EssentialWorkflowsDescriptor;
import com.syvilin.cloud.workflow.awsonprem.StateMachineService;
import com.syvilin.cloud.workflow.awsonprem.WorkflowToStateMachineMapper;
import com.syvilin.cloud.workflow.awsonprem.impl.ExecutionRepoImpl;
import com.syvilin.cloud.workflow.awsonprem.model.ExecutionResult;
import com.syvilin.cloud.workflow.awsonprem.model.ExecutionResultStatus;
import com.syvilin.cloud.workflow.awsonprem.model.StateLog;
import com.syvilin.structure.service.CacheableStructureQueryService;
import com.syvilin.structure.service.StructureJsonMapper;
import com.syvilin.structure.service.StructureService;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

/**
 * TestSupport contributes the descriptor that holds the workflows of test-workflows.json, so names
 * such as hello, choices and callApi resolve in this context.
 */
@SpringBootTest(classes = {CloudApplication.class, TestSupport.class})
@ActiveProfiles("WORKFLOW_AWS_ON_PREM")
class AWSOnPremWorkflowServiceTest {

    // The API tasks of the test workflows address host gateway.test under stage /stage/. These
    // settings send them to the test HTTP server, rewrite the path so callApi arrives at
    // /dev/orders, and add a header that the server reports as X-api-key, because the JDK server
    // keeps only the first letter of a header name upper case.
    @DynamicPropertySource
    static void gateway(DynamicPropertyRegistry registry) {
        registry.add("cloud.aws-on-prem.api-endpoint-replacements", () -> "{'gateway.test': '" + TestSupport.STAND_IN_ADDRESS + "'}");
        registry.add("cloud.aws-on-prem.api-path-replacements", () -> "{'/stage/': '/dev/'}");
        registry.add("cloud.aws-on-prem.api-headers-additions", () -> "{'X-Api-Key': 'k1'}");
    }

    @Autowired
    private QuickWorkflowService quickWorkflowService;
    @Autowired
    private StateMachineService stateMachineService;
    @Autowired
    private WorkflowToStateMachineMapper workflowToStateMachineMapper;
    @Autowired
    private WorkflowRepo workflowRepo;
    // Used to insert executions and to call the purge directly.
    @Autowired
    private ExecutionRepoImpl executionRepoImpl;
    // These three structure services are needed only to build a separate WorkflowRepoImpl in
    // setup.
    @Autowired
    private StructureJsonMapper structureJsonMapper;
    @Autowired
    private CacheableStructureQueryService cacheableStructureQueryService;
    @Autowired
    private StructureService structureService;

    @Test
    void syncRunOfAStoredWorkflowByName() {
        // hello has one state, Greet, whose output becomes the run's output and also shows up as
        // the first debug log entry.
        WorkflowExecutionResult result = quickWorkflowService.instantiateSyncWorkflow("hello", "{\"a\":1}");

        assertEquals("SUCCEEDED", result.getStatus());
        assertEquals("{\"greeting\":\"hello\"}", result.getOutput());
        assertEquals("Greet", result.getDebug().get(0).getName());
        assertEquals(Map.of("greeting", "hello"), result.getDebug().get(0).getOutput());
        // The environment-prefixed name dev_hello resolves to the same workflow, and an unknown
        // name throws IllegalArgumentException with the name in its message.
        assertEquals("SUCCEEDED", quickWorkflowService.instantiateSyncWorkflow("dev_hello", "{}").getStatus());
        Exception unknown = assertThrows(IllegalArgumentException.class, () -> quickWorkflowService.instantiateSyncWorkflow("nope", "{}"));
        assertEquals("Workflow nope is not defined", unknown.getMessage());
    }

    @Test
    void choiceConditionsPickTheNextStateAndTraceTheirEvaluation() {
        // With kind "and" and flag true the AND branch matches. The trace lists each condition as
        // path = value, the condition type and the expected value, between AND and END_AND with
        // the result.
        WorkflowExecutionResult and = sync("choices", "{\"kind\":\"and\",\"flag\":true}");
        assertEquals("and", JsonPath.read(and.getOutput(), "$.route"));
        assertEquals(List.of("AND", "$.kind = and StringEqualsCondition Expected = and",
                "$.flag = true IsBooleanCondition Expected = true", "$.flag = true BooleanEqualsCondition Expected = true",
                "END_AND true"), conditions(and));

        // A number in kind picks the numeric branch, and a kind equal to orKind picks the or
        // branch.
        assertEquals("numeric", JsonPath.read(sync("choices", "{\"kind\":7}").getOutput(), "$.route"));
        assertEquals("or", JsonPath.read(sync("choices", "{\"kind\":\"x\",\"orKind\":\"x\"}").getOutput(), "$.route"));

        // With kind true, the path comparison against orKind fails, but NOT IsString holds because
        // true is not a string, so the OR is true. subList(4, 9) takes the trace entries at
        // indices 4 to 8.
        WorkflowExecutionResult not = sync("choices", "{\"kind\":true,\"orKind\":\"x\"}");
        assertEquals("or", JsonPath.read(not.getOutput(), "$.route"));
        assertEquals(List.of("OR", "$.kind = true StringEqualsPathCondition Expected = $.orKind", "NOT",
                "$.kind = true IsStringCondition Expected = true", "END_OR true"), conditions(not).subList(4, 9));

        // When no branch matches, the run fails in state Route with the message No choice to
        // execute.
        ExecutionResult noMatch = run("choices", "{\"kind\":\"none\",\"orKind\":\"x\"}");
        assertEquals(ExecutionResultStatus.FAILED, noMatch.getStatus());
        assertEquals("No choice to execute", noMatch.getErrorMessage());
        assertEquals("Route", noMatch.getFailingState());

        // In typeChoices an array value falls through to other, and a string goes to typed.
        assertEquals("other", JsonPath.read(sync("typeChoices", "{\"v\":[1]}").getOutput(), "$.kind"));
        assertEquals("typed", JsonPath.read(sync("typeChoices", "{\"v\":\"s\"}").getOutput(), "$.kind"));
    }

    @Test
    void aRunThatNeverEndsFailsInsteadOfOverflowingTheStack() throws Exception {
        // endlessLoop has to end as FAILED instead of recursing without bound, both when it is run
        // directly and when it is started asynchronously and polled.
        ExecutionResult loop = run("endlessLoop", "{}");
        assertEquals(ExecutionResultStatus.FAILED, loop.getStatus());

        WorkflowExecutionResult pending = quickWorkflowService.instantiateWorkflow("endlessLoop", "{}");
        assertEquals("FAILED", TestSupport.awaitResult(quickWorkflowService, pending.getId()).getStatus());
    }

    @Test
    void resultPathsReplaceOrExtendTheInput() {
        // The expected output keeps the input key x and writes the results at a.b and a.c.
        assertEquals(Map.of("x", 0, "a", Map.of("b", Map.of("v", 1), "c", "done")),
                JsonPath.read(sync("resultPaths", "{\"x\":0}").getOutput(), "$"));
    }

    @Test
    void mapRunsTheIteratorForEachItemWithTheItemInTheContext() {
        // Each of the two items is sent to the test server, whose echo shows the item in the
        // request body and the path /items. The replies are collected under results, and items
        // stays unchanged.
        WorkflowExecutionResult result = sync("mapItems", "{\"items\":[{\"sku\":\"a\"},{\"sku\":\"b\"}]}");

        assertEquals(List.of(Map.of("sku", "a"), Map.of("sku", "b")),
                JsonPath.read(result.getOutput(), "$.results[*].response.ResponseBody.body.item"));
        assertEquals("/items", JsonPath.read(result.getOutput(), "$.results[1].response.ResponseBody.path"));
        assertEquals(List.of(Map.of("sku", "a"), Map.of("sku", "b")), JsonPath.read(result.getOutput(), "$.items"));
        // The Map state's log holds one sub-process log per item, and each of these is timed.
        List<StateLog> itemLogs = result.getDebug().get(0).getSubProcessLogs();
        assertEquals(2, itemLogs.size());
        assertNotNull(itemLogs.get(1).getExecutionMilliseconds());

        // An object where ItemsPath expects an array fails the run with a message that names the
        // workflow, the state Each and the path.
        assertEquals("mapItems Map state <Each> ItemsPath <$.items> does not result in an array",
                run("mapItems", "{\"items\":{\"sku\":\"a\"}}").getErrorMessage());
    }

    @Test
    void apiTaskSendsTheResolvedRequestAndKeepsTheReply() {
        // The input carries an order object and noteJson, a string that holds JSON. The expected
        // body has the order copied as an object, id set to the execution id, a literal kept,
        // summary built from the id and customer, tags holding new, the customer and 3, text as
        // the order serialised to a string, and note parsed back out of noteJson.
        WorkflowExecutionResult result = sync("callApi",
                "{\"order\":{\"id\":12345,\"customer\":\"ann\"},\"noteJson\":\"{\\\"gift\\\":true}\"}");
        String output = result.getOutput();

        // The server echoes the method, path, headers and body, so these assertions check the
        // request as it was sent: a POST to /dev/orders after the path replacement, carrying the
        // added X-Api-Key header and the workflow's own X-trace header.
        assertEquals(200, (Integer) JsonPath.read(output, "$.api.StatusCode"));
        assertEquals("POST", JsonPath.read(output, "$.api.ResponseBody.method"));
        assertEquals("/dev/orders", JsonPath.read(output, "$.api.ResponseBody.path"));
        assertEquals(List.of("k1"), JsonPath.read(output, "$.api.ResponseBody.headers['X-api-key']"));
        assertEquals(List.of("t1"), JsonPath.read(output, "$.api.ResponseBody.headers['X-trace']"));
        Map<String, Object> body = JsonPath.read(output, "$.api.ResponseBody.body");
        assertEquals(Map.of("id", 12345, "customer", "ann"), body.get("order"));
        assertEquals(result.getId(), body.get("id"));
        assertEquals("kept", body.get("literal"));
        assertEquals("Order 12345 for ann", body.get("summary"));
        assertEquals(List.of("new", "ann", 3), body.get("tags"));
        assertEquals("{\"id\":12345,\"customer\":\"ann\"}", body.get("text"));
        assertEquals(Map.of("gift", true), body.get("note"));
        // With debug on, an API state logs its request body, response body and response status as
        // details, in that order.
        assertEquals(List.of("ApiRequestBody", "ApiResponseBody", "ApiResponseStatus"),
                result.getDebug().get(0).getDetails().stream().map(StateLog.Detail::type).toList());
    }

    @Test
    void aFailingApiReplyFailsTheRunAndIsLogged() {
        // The /broken route answers 500 with boom. The state's details record a request body of
        // null, that reply and status 500, and the run's error message is the reply body.
        WorkflowExecutionResult result = sync("failingApi", "{}");

        assertEquals("FAILED", result.getStatus());
        assertEquals(List.of(new StateLog.Detail("ApiRequestBody", "null"), new StateLog.Detail("ApiResponseBody", "boom"),
                new StateLog.Detail("ApiResponseStatus", "500")), result.getDebug().get(0).getDetails());
        assertEquals("boom", run("failingApi", "{}").getErrorMessage());
    }

    @Test
    void startExecutionTaskRunsAnotherStoredWorkflow() {
        // checkout starts the stored payment workflow. When that succeeds, its Status and Output
        // land under payment, and its state logs, IsPaid then Confirm, appear as sub-process logs
        // of the calling state.
        WorkflowExecutionResult paid = sync("checkout", "{\"order\":{\"paid\":true}}");
        assertEquals(Map.of("Status", "SUCCEEDED", "Output", Map.of("order", Map.of("paid", true), "payment", "confirmed")),
                JsonPath.read(paid.getOutput(), "$.payment"));
        assertEquals(List.of("IsPaid", "Confirm"),
                paid.getDebug().get(0).getSubProcessLogs().stream().map(StateLog::getName).toList());

        // An unpaid order makes payment reach its fail state, which fails checkout in state Pay
        // with a message that wraps the task name.
        ExecutionResult unpaid = run("checkout", "{\"order\":{\"paid\":false}}");
        assertEquals(ExecutionResultStatus.FAILED, unpaid.getStatus());
        assertEquals("Failed to execute task payment with error: Reached a fail status", unpaid.getErrorMessage());
        assertEquals("Pay", unpaid.getFailingState());
    }

    @Test
    void failStateEndsTheRunWithItsErrorAndCause() {
        // A Fail state's error and cause become the run's output, while the status is FAILED.
        WorkflowExecutionResult result = sync("payment", "{\"order\":{\"paid\":false}}");

        assertEquals("FAILED", result.getStatus());
        assertEquals(Map.of("error", "Unpaid", "cause", "The order is not paid"), JsonPath.read(result.getOutput(), "$"));
    }

    @Test
    void unknownStateTypesAndResourcesFailTheRun() {
        // A Wait state and a Lambda resource each fail the run with a message that names them.
        assertEquals("Could not understand state with type Wait", run("waits", "{}").getErrorMessage());
        assertEquals("Could not understand resource arn:aws:lambda:us-east-1:000000000000:function:f",
                run("lambda", "{}").getErrorMessage());
    }

    @Test
    void runsAreStoredAndReadBackById() throws Exception {
        // An async start returns PENDING at once. awaitResult polls until the stored result
        // completes, and the stored copy carries the debug logs with a start time.
        WorkflowExecutionResult pending = quickWorkflowService.instantiateWorkflow("hello", "{}");
        assertEquals("PENDING", pending.getStatus());

        WorkflowExecutionResult done = TestSupport.awaitResult(quickWorkflowService, pending.getId());
        assertEquals("SUCCEEDED", done.getStatus());
        assertEquals("{\"greeting\":\"hello\"}", done.getOutput());
        assertEquals("Greet", done.getDebug().get(0).getName());
        assertNotNull(done.getDebug().get(0).getStartedAt());

        // A sync run is also stored, in the background, so its id becomes readable only after a
        // short while.
        WorkflowExecutionResult sync = sync("hello", "{}");
        assertEquals("SUCCEEDED", TestSupport.awaitResult(quickWorkflowService, sync.getId()).getStatus());

        // An id that is not a UUID and an unknown UUID both throw IllegalArgumentException; only
        // the second message is checked.
        assertThrows(IllegalArgumentException.class, () -> quickWorkflowService.getExecutionResult("not-a-uuid"));
        String unknown = UUID.randomUUID().toString();
        Exception missing = assertThrows(IllegalArgumentException.class, () -> quickWorkflowService.getExecutionResult(unknown));
        assertEquals("No workflowExecution with id " + unknown, missing.getMessage());
    }

    @Test
    void startupCreatesMissingWorkflowsAndReplacesOnlyOlderOnes() throws Exception {
        // Two startups in a row. versionUp goes from 2 to 3 and is replaced by B. versionSame
        // stays at 3 and keeps A. versionNone, which had no version at first setup, is replaced
        // when version 1 arrives.
        setup(workflow("versionUp", 2, "A"), workflow("versionSame", 3, "A"), workflow("versionNone", null, "A"));
        setup(workflow("versionUp", 3, "B"), workflow("versionSame", 3, "B"), workflow("versionNone", 1, "B"));

        assertEquals("B", workflowRepo.findWorkflowByName("versionUp").getFunctionSource());
        assertEquals("A", workflowRepo.findWorkflowByName("versionSame").getFunctionSource());
        assertEquals("B", workflowRepo.findWorkflowByName("versionNone").getFunctionSource());
    }

    @Test
    void purgeDeletesExecutionsCompletedOverThirtyMinutesAgo() {
        // Completion times of 31 and 29 minutes ago fall on either side of the thirty-minute
        // limit. The pending execution has no completion time and survives the purge.
        String old = storeExecution(Instant.now().minus(31, ChronoUnit.MINUTES));
        String recent = storeExecution(Instant.now().minus(29, ChronoUnit.MINUTES));
        String pending = storeExecution(null);

        executionRepoImpl.purgeExecutions();

        assertThrows(IllegalArgumentException.class, () -> executionRepoImpl.findById(old));
        assertEquals(ExecutionResultStatus.SUCCEEDED, executionRepoImpl.findById(recent).getStatus());
        assertEquals(ExecutionResultStatus.PENDING, executionRepoImpl.findById(pending).getStatus());
    }

    // Setting debug=false gives this nested class a context of its own.
    @Nested
    @TestPropertySource(properties = "cloud.aws-on-prem.debug=false")
    class WithoutDebug {
        @Autowired
        private QuickWorkflowService quickWorkflowService;

        @Test
        void runsKeepNoLogsAndSyncRunsAreNotStored() throws Exception {
            // Without debug, the result has no logs, and after half a second the id is still
            // unknown, so sync runs are not stored at all.
            WorkflowExecutionResult result = quickWorkflowService.instantiateSyncWorkflow("hello", "{}");
            assertEquals("SUCCEEDED", result.getStatus());
            assertNull(result.getDebug());

            Thread.sleep(500);
            assertThrows(IllegalArgumentException.class, () -> quickWorkflowService.getExecutionResult(result.getId()));
        }
    }

    private WorkflowExecutionResult sync(String name, String input) {
        return quickWorkflowService.instantiateSyncWorkflow(name, input);
    }

    // Runs a workflow through StateMachineService directly, mapping the stored definition to a
    // state machine first, because only ExecutionResult exposes the error message and the failing
    // state.
    private ExecutionResult run(String name, String input) {
        return stateMachineService.instantiateSubWorkflow(
                name, workflowToStateMachineMapper.fromWorkflow(workflowRepo.findWorkflowByName(name)), input);
    }

    // Values of the details logged by the first state, which for a choice state are its condition
    // trace.
    private static List<String> conditions(WorkflowExecutionResult result) {
        return result.getDebug().get(0).getDetails().stream().map(StateLog.Detail::value).toList();
    }

    // Builds a fresh WorkflowRepoImpl over the context's structure services, with these workflows
    // as its only descriptor, and runs its startup setup. Two calls therefore act like two
    // startups in a row.
    @SafeVarargs
    private void setup(Map<String, Object>... workflows) throws Exception {
        List<EssentialWorkflowsDescriptor> descriptors = List.of(() -> List.of(workflows));
        new WorkflowRepoImpl(structureJsonMapper, cacheableStructureQueryService, structureService, descriptors).setup();
    }

    private static Map<String, Object> workflow(String name, Integer version, String source) {
        // workflowVersion is put after construction because Map.of rejects null, and a null
        // version is one of the cases under test.
        Map<String, Object> workflow = new HashMap<>(Map.of("name", name, "functionSource", source, "functionDefinition", Map.of()));
        workflow.put("workflowVersion", version);
        return workflow;
    }

    // Inserts a finished execution of hello, or a PENDING one when completedAt is null, and
    // returns its random id.
    private String storeExecution(Instant completedAt) {
        ExecutionResult result = new ExecutionResult();
        result.setId(UUID.randomUUID().toString());
        result.setWorkflowName("hello");
        result.setStatus(completedAt == null ? ExecutionResultStatus.PENDING : ExecutionResultStatus.SUCCEEDED);
        result.setCompletedAtUtc(completedAt);
        executionRepoImpl.insertExecution(result);
        return result.getId();
    }
}
