/*
 * Evaluates a choice state's rules against the execution's JSON input and picks the next
 * transition. Choices are tried in order, the first whose condition holds wins, and otherwise the
 * default state is used. Conditions are walked recursively: NOT, AND and OR combine nested
 * conditions, while binary conditions read a variable from the input by JSON path and test its
 * type or equality. Each step writes a trace line to the execution's condition log, so the log
 * shows how the choice was decided. Unsupported condition types raise IllegalStateException.
 */
package com.syvilin.cloud.workflow.awsonprem.impl;

import com.amazonaws.services.stepfunctions.builder.conditions.AndCondition;
import com.amazonaws.services.stepfunctions.builder.conditions.BinaryCondition;
import com.amazonaws.services.stepfunctions.builder.conditions.BooleanEqualsCondition;
import com.amazonaws.services.stepfunctions.builder.conditions.Condition;
import com.amazonaws.services.stepfunctions.builder.conditions.IsBooleanCondition;
import com.amazonaws.services.stepfunctions.builder.conditions.IsNumericCondition;
import com.amazonaws.services.stepfunctions.builder.conditions.IsPresentCondition;
import com.amazonaws.services.stepfunctions.builder.conditions.IsStringCondition;
import com.amazonaws.services.stepfunctions.builder.conditions.NAryCondition;
import com.amazonaws.services.stepfunctions.builder.conditions.NotCondition;
import com.amazonaws.services.stepfunctions.builder.conditions.OrCondition;
import com.amazonaws.services.stepfunctions.builder.conditions.StringEqualsCondition;
import com.amazonaws.services.stepfunctions.builder.conditions.StringEqualsPathCondition;
import com.amazonaws.services.stepfunctions.builder.states.Choice;
import com.amazonaws.services.stepfunctions.builder.states.ChoiceState;
import com.amazonaws.services.stepfunctions.builder.states.NextStateTransition;
import com.amazonaws.services.stepfunctions.builder.states.Transition;
import com.syvilin.cloud.workflow.awsonprem.ChoiceStateExecutor;
import com.syvilin.cloud.workflow.awsonprem.model.Execution;
import com.jayway.jsonpath.JsonPath;

import java.math.BigInteger;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class ChoiceStateExecutorImpl implements ChoiceStateExecutor {

    @Override
    public Transition execute(ChoiceState state, Execution execution) {
        // Order matters: an earlier matching choice shadows any later one that would also match.
        for (Choice choice : state.getChoices()) {
            if (conditionSatisfied(choice.getCondition(), execution)) {
                return choice.getTransition();
            }
        }
        // A blank default name counts as no default.
        if (StringUtils.isNotBlank(state.getDefaultStateName())) {
            return NextStateTransition.builder().nextStateName(state.getDefaultStateName()).build();
        }
        // With no match and no default the execution cannot go on, so this throws instead of
        // returning null.
        throw new IllegalStateException("No choice to execute");
    }

    /**
     * Dispatches on the runtime class. The casts below select the typed overloads; without them
     * this method would keep calling itself.
     */
    private boolean conditionSatisfied(Condition condition, Execution execution) {
        if (condition instanceof BinaryCondition) {
            return conditionSatisfied((BinaryCondition<?>) condition, execution);
        } else if (condition instanceof NAryCondition) {
            return conditionSatisfied((NAryCondition) condition, execution);
        } else if (condition instanceof NotCondition) {
            // NOT is logged before its operand is evaluated, so the operand's trace lines come
            // after it.
            execution.addLogCondition("NOT");
            return !conditionSatisfied(((NotCondition) condition).getCondition(), execution);
        } else {
            throw getNotImplementedException(condition);
        }
    }

    private boolean conditionSatisfied(BinaryCondition<?> condition, Execution execution) {
        if (condition instanceof IsPresentCondition) {
            // IsPresent has to allow a missing path: if reading the variable throws, the path
            // counts as absent and nothing is logged, so the condition holds only when it expected
            // false.
            try {
                Object variable = getVariable(condition.getVariable(), execution);
                execution.addLogCondition(condition.getVariable() + " = " + variable + " " + condition.getClass().getSimpleName() + " Expected = " + condition.getExpectedValue());
                // A path that resolves to JSON null also counts as absent; e.g. $.id holding 5
                // with expected true gives true.
                return Boolean.valueOf(variable != null).equals(condition.getExpectedValue());
            } catch (Exception e) {
                return Boolean.FALSE.equals(condition.getExpectedValue());
            }
        }

        // For every other binary condition, an exception from reading the variable is not caught
        // here and propagates out of execute.
        Object variable = getVariable(condition.getVariable(), execution);
        execution.addLogCondition(condition.getVariable() + " = " + variable + " " + condition.getClass().getSimpleName() + " Expected = " + condition.getExpectedValue());

        if (condition instanceof StringEqualsCondition) {
            // Comparison uses equals on the expected value, so the variable must be a String with
            // the same text; the number 5 does not equal the string 5.
            return condition.getExpectedValue().equals(variable);
        } else if (condition instanceof StringEqualsPathCondition) {
            String expectedValue = ((StringEqualsPathCondition) condition).getExpectedValue();
            // The expected value is itself a JSON path; the value it points to is read from the
            // same input and compared with equals to the variable.
            return getVariable(expectedValue, execution).equals(variable);
        } else if (condition instanceof IsBooleanCondition) {
            // Only an actual Boolean is a boolean; the string true is not. The type test's answer
            // must equal the expected value, so IsBoolean false holds for anything else.
            return Boolean.valueOf(variable instanceof Boolean).equals(condition.getExpectedValue());
        } else if (condition instanceof BooleanEqualsCondition) {
            return condition.getExpectedValue().equals(variable);
        } else if (condition instanceof IsStringCondition) {
            return Boolean.valueOf(variable instanceof String).equals(condition.getExpectedValue());
        } else if (condition instanceof IsNumericCondition) {
            // Numeric means exactly one of these four boxed types; other Number types such as
            // Float or BigDecimal are not accepted.
            return Boolean.valueOf(variable instanceof Double || variable instanceof Integer || variable instanceof BigInteger || variable instanceof Long).equals(condition.getExpectedValue());
        } else {
            throw getNotImplementedException(condition);
        }

    }

    /**
     * AND and OR are bracketed in the log by a start marker and an END marker with the result,
     * e.g. AND, then the operand lines, then END_AND false.
     */
    private boolean conditionSatisfied(NAryCondition condition, Execution execution) {
        if (condition instanceof AndCondition) {
            execution.addLogCondition("AND");
            boolean satisfied = allConditionsSatisfied(((AndCondition) condition), execution);
            execution.addLogCondition("END_AND " + satisfied);
            return satisfied;
        } else if (condition instanceof OrCondition) {
            execution.addLogCondition("OR");
            boolean satisfied = anyConditionSatisfied(((OrCondition) condition), execution);
            execution.addLogCondition("END_OR " + satisfied);
            return satisfied;
        } else {
            throw getNotImplementedException(condition);
        }
    }

    /**
     * Stops at the first false operand, so later operands are neither evaluated nor logged; an
     * empty operand list gives true.
     */
    private boolean allConditionsSatisfied(AndCondition condition, Execution execution) {
        for (Condition singleCondition : condition.getConditions()) {
            if (!conditionSatisfied(singleCondition, execution)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops at the first true operand, so later operands are skipped; an empty operand list gives
     * false.
     */
    private boolean anyConditionSatisfied(OrCondition condition, Execution execution) {
        for (Condition singleCondition : condition.getConditions()) {
            if (conditionSatisfied(singleCondition, execution)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compiles the path on every call and reads it from the execution's parsed input document,
     * with no filter predicates.
     */
    private Object getVariable(String variable, Execution execution) {
        return execution.getInput().read(JsonPath.compile(variable));
    }

    /**
     * Returns the exception for the caller to throw, naming the unhandled condition class in its
     * message.
     */
    private IllegalStateException getNotImplementedException(Condition condition) {
        return new IllegalStateException("Could not process condition of type " + condition.getClass());
    }
}
