/*
 * Resolves dynamic values in a tree of maps and lists against an execution, changing the tree in
 * place. A string value under a key ending in ".$" is replaced, under the same key without that
 * suffix, by one of three things: a JsonPath read from the execution input, a read from the
 * context for paths starting "$$", or the result of one of four States intrinsic functions. The
 * public enrich walks maps and collections recursively and leaves other values alone. Function
 * arguments are parsed by enrichArgs into path reads, quoted strings, null, doubles or longs.
 */
package com.syvilin.cloud.workflow.awsonprem.impl;

import com.syvilin.cloud.workflow.awsonprem.ObjectValueEnricher;
import com.syvilin.cloud.workflow.awsonprem.model.Execution;
import com.syvilin.cloud.workflow.awsonprem.utils.JsonUtil;
import com.jayway.jsonpath.JsonPath;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ObjectValueEnricherImpl implements ObjectValueEnricher {

    /**
     * Each prefix includes the opening parenthesis, so a function is recognised by a plain
     * startsWith check.
     */
    private static final String FUNC_FORMAT = "States.Format(";
    private static final String FUNC_STRING_TO_JSON = "States.StringToJson(";
    private static final String FUNC_JSON_TO_STRING = "States.JsonToString(";
    private static final String FUNC_ARRAY = "States.Array(";

    private final JsonUtil jsonUtil;

    @Override
    public void enrich(Object object, Execution execution) {
        // Only maps and collections are walked; a scalar or null argument does nothing.
        if (object instanceof Map) {
            //noinspection unchecked
            enrich((Map<String, Object>) object, execution);
        } else if (object instanceof Collection) {
            //noinspection unchecked
            enrich((Collection<Object>) object, execution);
        }
    }

    private void enrich(Map<String, Object> object, Execution execution) {
        // Resolved values are gathered here and applied after the loop, because removing and
        // adding keys while iterating keySet would break the iteration.
        Map<String, Object> replacements = new HashMap<>();

        for (String key : object.keySet()) {
            final Object currentValue = object.get(key);
            if (currentValue instanceof String) {
                String currentValStr = (String) currentValue;
                // Strings under keys without the ".$" suffix stay literal.
                if (key.endsWith(".$")) {

                    if (isStatesFunc(currentValStr))
                        replacements.put(key, processStatesFunction(currentValStr, execution));

                    else if (currentValStr.startsWith("$$")) {
                        // Dropping one "$" turns "$$.Execution.Id" into "$.Execution.Id", which is
                        // then read against the context rather than the input.
                        String newValue = currentValStr.substring(1);
                        replacements.put(key, execution.getContext().read(JsonPath.compile(newValue)));

                    } else {
                        replacements.put(key, execution.getInput().read(JsonPath.compile(currentValStr)));
                    }
                }
            } else enrich(currentValue, execution);
        }

        for (String replacementKey : replacements.keySet()) {
            object.remove(replacementKey);
            // For example, "name.$" is stored back as "name". If a literal "name" key already
            // exists, the resolved value overwrites it.
            object.put(StringUtils.substringBeforeLast(replacementKey, ".$"), replacements.get(replacementKey));
        }
    }

    private boolean isStatesFunc(String currentValStr) {
        return currentValStr.startsWith(FUNC_FORMAT) ||
                currentValStr.startsWith(FUNC_STRING_TO_JSON) ||
                currentValStr.startsWith(FUNC_JSON_TO_STRING) ||
                currentValStr.startsWith(FUNC_ARRAY);
    }

    /**
     * isStatesFunc has already matched one of these prefixes, so the final throw is reached only
     * if the two checks drift apart.
     */
    private Object processStatesFunction(String currentValue, Execution execution) {
        if (currentValue.startsWith(FUNC_FORMAT)) {
            return formatString(currentValue, execution);
        } else if (currentValue.startsWith(FUNC_JSON_TO_STRING)) {
            return jsonToString(currentValue, execution);
        } else if (currentValue.startsWith(FUNC_STRING_TO_JSON)) {
            return stringToJson(currentValue, execution);
        } else if (currentValue.startsWith(FUNC_ARRAY)) {
            return toArray(currentValue, execution);
        }
        throw new IllegalStateException("Could not process States function " + currentValue);
    }

    private String jsonToString(String currentValue, Execution execution) {
        // Example: "States.JsonToString($.a)" reads $.a from the input and returns it serialised
        // as JSON text.
        currentValue = removeFunctionExtras(currentValue, FUNC_JSON_TO_STRING).trim();

        Object jsonObject = execution.getInput().read(JsonPath.compile(currentValue));
        return jsonUtil.write(jsonObject);
    }

    private Object stringToJson(String currentValue, Execution execution) {
        currentValue = removeFunctionExtras(currentValue, FUNC_STRING_TO_JSON).trim();

        // The path must resolve to a String holding JSON; any other value fails on this
        // assignment.
        String jsonObject = execution.getInput().read(JsonPath.compile(currentValue));
        return jsonUtil.read(jsonObject);
    }

    private List<Object> toArray(String currentValue, Execution execution) {
        currentValue = removeFunctionExtras(currentValue, FUNC_ARRAY);

        // StringUtils.split drops empty tokens. For example, "States.Array($.a, 'x', 3)" gives
        // three arguments: the value at $.a, "x" and 3L.
        String[] args = StringUtils.split(currentValue, ',');

        return Arrays.asList(enrichArgs(args, execution));
    }

    private String formatString(String currentValue, Execution execution) {
        currentValue = removeFunctionExtras(currentValue, FUNC_FORMAT);

        String strToFormat = StringUtils.substringBetween(currentValue, "'");
        // Trace for "States.Format('Hi {}', $.n)": the inner text is "'Hi {}', $.n" and the
        // template is "Hi {}". Skipping past the closing quote and then the comma leaves " $.n" as
        // the argument list.
        String allArgsStr = StringUtils.substringAfter(currentValue.substring(strToFormat.length() + 1), ",");

        String[] args = StringUtils.split(allArgsStr, ',');


        int i = 0;
        while (strToFormat.contains("{}")) {
            // Each "{}" is renumbered from left to right, giving "{0}", "{1}" and so on, so
            // placeholders bind to the arguments by position for MessageFormat.
            strToFormat = strToFormat.replaceFirst(Pattern.quote("{}"), "{" + (i++) + "}");
        }

        // Each argument is turned into its plain text first, so MessageFormat does not render
        // numbers with locale grouping such as 12,345.
        Object[] enrichedArgs = Arrays.stream(enrichArgs(args, execution)).map(String::valueOf).toArray();

        return MessageFormat.format(strToFormat, enrichedArgs);
    }

    @NotNull
    private String removeFunctionExtras(String currentValue, String funcKeyword) {
        // The value is trimmed before the prefix is cut, so leading spaces do not hide the
        // function name. Only one trailing ")" is removed.
        currentValue = currentValue.trim();
        currentValue = StringUtils.substringAfter(currentValue, funcKeyword);
        currentValue = StringUtils.removeEnd(currentValue, ")");
        return currentValue;
    }

    private Object[] enrichArgs(String[] remainingArgs, Execution execution) {
        Object[] result = new Object[remainingArgs.length];
        for (int i = 0; i < remainingArgs.length; i++) {
            String currentArg = remainingArgs[i].trim();

            // Try to reference variables
            if (currentArg.startsWith("$$")) {
                result[i] = execution.getContext().read(JsonPath.compile(currentArg.substring(1)));

            } else if (currentArg.startsWith("$")) {
                result[i] = execution.getInput().read(JsonPath.compile(currentArg));

            } else if (currentArg.equals("null")) {
                result[i] = null;

            } else if (currentArg.startsWith("'") && currentArg.endsWith("'")) {
                result[i] = StringUtils.substringBetween(currentArg, "'");

            } else if (currentArg.contains(".")) {
                try {
                    result[i] = Double.valueOf(currentArg);
                } catch (Exception ex) {
                    result[i] = currentArg;
                }
            } else {
                try {
                    result[i] = Long.valueOf(currentArg);
                } catch (Exception ex) {
                    result[i] = currentArg;
                }
            }
        }

        return result;
    }


    /**
     * Elements are enriched in place but never replaced, so a ".$" string cannot sit directly in a
     * list; only maps inside the list change.
     */
    private void enrich(Collection<Object> objects, Execution execution) {
        for (Object object : objects) {
            enrich(object, execution);
        }
    }
}
