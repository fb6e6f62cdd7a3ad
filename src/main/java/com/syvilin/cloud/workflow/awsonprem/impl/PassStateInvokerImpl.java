/*
 * Produces a Pass state's output by parsing its configured Result JSON into an object, or null
 * when no Result is set, in which case the executor keeps the current input unchanged.
 */
package com.syvilin.cloud.workflow.awsonprem.impl;

import com.amazonaws.services.stepfunctions.builder.states.PassState;
import com.syvilin.cloud.workflow.awsonprem.PassStateInvoker;
import com.syvilin.cloud.workflow.awsonprem.model.Execution;
import com.syvilin.cloud.workflow.awsonprem.utils.JsonUtil;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class PassStateInvokerImpl implements PassStateInvoker {

    private final JsonUtil jsonUtil;

    @Override
    public Object execute(PassState state, Execution execution) {

        String resultJson = state.getResult();

        if (resultJson == null)
            return null;

        return jsonUtil.read(resultJson);
    }


}
