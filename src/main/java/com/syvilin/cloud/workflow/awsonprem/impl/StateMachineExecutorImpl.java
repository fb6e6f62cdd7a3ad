/*
 * Runs a parsed Step Functions state machine locally, starting at StartAt and moving from state to
 * state by recursion. Each handler does its work, writes any result into the execution input at
 * the state's ResultPath, then hands control to transitionState, which calls executeState for the
 * next state. This repeats until an End transition, a Succeed state or a thrown exception. The
 * execution input is the single working document carried between states and becomes the output.
 * Map states run their iterator once per item on a child Execution and collect each child's final
 * input as the mapped result.
 */
package com.syvilin.cloud.workflow.awsonprem.impl;

import com.amazonaws.services.stepfunctions.builder.StateMachine;
import com.amazonaws.services.stepfunctions.builder.states.ChoiceState;
import com.amazonaws.services.stepfunctions.builder.states.EndTransition;
import com.amazonaws.services.stepfunctions.builder.states.FailState;
import com.amazonaws.services.stepfunctions.builder.states.MapState;
import com.amazonaws.services.stepfunctions.builder.states.NextStateTransition;
import com.amazonaws.services.stepfunctions.builder.states.PassState;
import com.amazonaws.services.stepfunctions.builder.states.State;
import com.amazonaws.services.stepfunctions.builder.states.TaskState;
import com.amazonaws.services.stepfunctions.builder.states.Transition;
import com.syvilin.cloud.workflow.awsonprem.ChoiceStateExecutor;
import com.syvilin.cloud.workflow.awsonprem.PassStateInvoker;
import com.syvilin.cloud.workflow.awsonprem.StateMachineConstants;
import com.syvilin.cloud.workflow.awsonprem.StateMachineExecutor;
import com.syvilin.cloud.workflow.awsonprem.TaskStateInvoker;
import com.syvilin.cloud.workflow.awsonprem.exception.StateMachineFailedException;
import com.syvilin.cloud.workflow.awsonprem.model.Execution;
import com.syvilin.cloud.workflow.awsonprem.model.ExecutionResult;
import com.syvilin.cloud.workflow.awsonprem.model.ExecutionResultStatus;
import com.syvilin.cloud.workflow.awsonprem.utils.JsonPathUtils;
import com.jayway.jsonpath.JsonPath;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class StateMachineExecutorImpl implements StateMachineExecutor {

    private static final Logger log = LoggerFactory.getLogger(StateMachineExecutorImpl.class);

    private final TaskStateInvoker taskStateInvoker;

    private final PassStateInvoker passStateInvoker;

    private final ChoiceStateExecutor choiceStateExecutor;

    @Override
    public ExecutionResult execute(StateMachine stateMachine, Execution execution) {
        try {
            log.debug(String.format("%s Execution starting\ninput:\n%s", execution.getName(), execution.getInput().jsonString()));
            executeState(stateMachine.getStartAt(), stateMachine.getStates(), execution);
            // On success the input now holds the final document, which becomes the output.
            log.debug(String.format("%s Successfully executed\noutput:\n%s", execution.getName(), execution.getInput().jsonString()));
            return createResult(execution, null, ExecutionResultStatus.SUCCEEDED);
        } catch (Exception ex) {
            log.error(String.format("%s Failed to execute", execution.getName()), ex);
            return createResult(execution, ex, ExecutionResultStatus.FAILED);
        } catch (StackOverflowError error) {
            log.error(String.format("%s Failed to execute: too many states visited", execution.getName()));
            return createResult(execution, new StateMachineFailedException("Too many states visited"), ExecutionResultStatus.FAILED);
        }
    }

    /**
     * Each transition nests another call, so stack depth grows with the number of states visited
     * in one run; a run that overflows the stack is reported as FAILED. A name missing from the
     * map gives a null state, which fails on getType and is reported as FAILED.
     */
    private void executeState(String stateName, Map<String, State> states, Execution execution) {
        State state = states.get(stateName);
        log.info(String.format("%s Starting state <%s> of type <%s>", execution.getName(), stateName, state.getType()));

        // The log entry is recorded before the state runs, so a state that fails still shows in
        // the logs.
        execution.addLog(stateName, state.getType());

        switch (state.getType()) {
            case "Task":
                executeState((TaskState) state, stateName, states, execution);
                break;
            case "Choice":
                executeState((ChoiceState) state, stateName, states, execution);
                break;
            case "Pass":
                executeState((PassState) state, stateName, states, execution);
                break;
            case "Map":
                executeState((MapState) state, stateName, states, execution);
                break;
            case "Fail":
                executeState((FailState) state, stateName, execution);
                break;
            case "Succeed":
                // Do nothing.
                break;
            default:
                throw new IllegalStateException("Could not understand state with type " + state.getType());
        }
    }

    private void executeState(TaskState state, String stateName, Map<String, State> states, Execution execution) {
        Object result = taskStateInvoker.execute(state, execution);
        putResult(result, state.getResultPath(), execution);
        transitionState(stateName, state.getTransition(), states, execution);
    }

    private void executeState(ChoiceState state, String stateName, Map<String, State> states, Execution execution) {
        // A Choice state writes no result; the executor only picks the transition to follow.
        transitionState(stateName,
                choiceStateExecutor.execute(state, execution),
                states,
                execution);
    }

    private void executeState(PassState state, String stateName, Map<String, State> states, Execution execution) {
        Object result = passStateInvoker.execute(state, execution);
        putResult(result, state.getResultPath(), execution);
        transitionState(stateName, state.getTransition(), states, execution);
    }

    private void executeState(MapState state, String stateName, Map<String, State> states, Execution execution) {
        // A blank ItemsPath means the whole input is the item array.
        String itemsPath = StringUtils.isNotBlank(state.getItemsPath()) ? state.getItemsPath() : "$";

        Object itemsObj = execution.getInput().read(JsonPath.compile(itemsPath));

        if (!(itemsObj instanceof Collection<?>)) {
            String message = String.format("%s Map state <%s> ItemsPath <%s> does not result in an array", execution.getName(), stateName, itemsPath);
            log.info(message);
            throw new StateMachineFailedException(message);
        }

        Collection<?> items = (Collection<?>)itemsObj;

        List<Object> mappedItems = new ArrayList<>(items.size());

        int count = 1;
        for (Object item : items) {
            // The child name carries position and total, for example "job:Map:2/3" for the second
            // of three items. The child id is also prefixed with the parent's id.
            Execution itemExecution = new Execution(execution.getName() + ":Map:" + (count++) + "/" + items.size(), execution.getJsonUtil());
            itemExecution.setId(execution.getId() + ":" + itemExecution.getId());
            // Each child gets its own copy of the config map and, through a JSON round trip, its
            // own input and context. Writing into the item or Map.Item.Value therefore never
            // reaches the parent or sibling items.
            itemExecution.setConfig(new HashMap<>(execution.getConfig()));
            itemExecution.setInput(JsonPath.parse(JsonPath.parse(item).jsonString(), execution.getInput().configuration()));
            itemExecution.setContext(JsonPath.parse(execution.getContext().jsonString(), execution.getContext().configuration()));
            JsonPathUtils.forcePut(itemExecution.getContext(), "$.Map.Item.Value", item);

            // Items run one after another in collection order. An exception in any item stops the
            // loop and fails the whole execution.
            this.executeState(state.getIterator().getStartAt(), state.getIterator().getStates(), itemExecution);
            itemExecution.finishLog();
            execution.addSubProcessLogs(itemExecution.getLogs());
            // Each child's final input is collected, so the mapped list keeps the same order and
            // length as the items.
            mappedItems.add(itemExecution.getInput().json());
        }

        putResult(mappedItems, state.getResultPath(), execution);
        transitionState(stateName, state.getTransition(), states, execution);
    }

    private void executeState(FailState state, String stateName, Execution execution) {
        log.info(String.format("%s State <%s> marked workflow as failed.", execution.getName(), stateName));
        // The whole input is replaced by an error and cause map before throwing, so that map
        // becomes the output of the FAILED result.
        Map<String, String> result = new HashMap<String, String>() {{
            put(StateMachineConstants.ERROR, state.getError());
            put(StateMachineConstants.CAUSE, state.getCause());
        }};
        putResult(result, "$", execution);

        throw new StateMachineFailedException("Reached a fail status");
    }

    private void putResult(Object result, String resultPath, Execution execution) {
        // A null result, such as a Pass state with no Result, leaves the input untouched.
        if (result == null) {
            return;
        }

        if (StringUtils.isEmpty(resultPath)) {
            resultPath = "$";
        }

        // An empty ResultPath or "$" replaces the whole input. Any other path, such as "$.task",
        // writes the result into that field of the existing input.
        if ("$".equals(resultPath)) {
            execution.setInput(JsonPath.parse(result));
        } else {
            JsonPathUtils.forcePut(execution.getInput(), resultPath, result);
        }
    }

    private void transitionState(String stateName, Transition transition, Map<String, State> states, Execution execution) {
        if (transition instanceof NextStateTransition) {
            String nextStateName = ((NextStateTransition) transition).getNextStateName();
            log.info(String.format("%s Finished state <%s> transitioning to <%s>", execution.getName(), stateName, nextStateName));
            executeState(nextStateName, states, execution);
        } else if (transition instanceof EndTransition) {
            log.info(String.format("%s Finished state <%s> with End:true", execution.getName(), stateName));
        } else {
            throw new IllegalStateException("Could not understand transition " + transition.getClass());
        }
    }

    private ExecutionResult createResult(Execution execution, Exception ex, ExecutionResultStatus status) {
        ExecutionResult result = new ExecutionResult();
        result.setId(execution.getId());
        result.setWorkflowName(execution.getName());
        result.setExecutedAtUtc(execution.getExecutedAtUtc());
        // The completion time is taken when the result is built. The exception passed to withDebug
        // is null on success.
        result.setCompletedAtUtc(Instant.now());
        result.setOutput(execution.getInput().json());
        result.setStatus(status);
        result.withDebug(execution, ex);

        return result;
    }

}
