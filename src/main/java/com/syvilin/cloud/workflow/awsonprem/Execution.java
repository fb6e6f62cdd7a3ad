package com.syvilin.cloud.workflow.awsonprem;

import com.syvilin.cloud.workflow.awsonprem.model.StateLog;
import com.syvilin.cloud.workflow.awsonprem.utils.JsonUtil;
import com.jayway.jsonpath.DocumentContext;
import lombok.Getter;
import lombok.Setter;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Execution {
	@Getter
	private final JsonUtil jsonUtil;

	/**
	 * References the StateMachine by its name
	 */
	@Setter
	@Getter
	private String stateMachineName;

	/**
	 * A map of key-value pairs for the state machine run.
	 */
	@Getter
	@Setter
	private Map<String, Object> context = new HashMap<>();

	/**
	 * A list of objects describing the logs from the execution.
	 * Each entry in the list is the log of one State entered during this run
	 */
	@Getter
	@Setter
	private List<StateLog> logs = new ArrayList<>();

	/**
	 * Reference to the current log
	 */
	@Getter
	@Setter
	private StateLog currentStateLog;

	/**
	 * A JSON payload passed to the state machine to start execution
	 */
	@Getter
	@Setter
	private DocumentContext input;

	/**
	 * Adds a top level log for the specified State
	 * 
	 * Will close any currently running log
	 * @param currentStateName name of the State that the log is for
	 */
	public void addLog(String currentStateName) {
		// Closing the previous log first means at most one log is ever left unfinished, and only
		// the newest one.
		finishLog();
		// Reads the JSON again so the log holds its own snapshot of the input as it was when the
		// state began, rather than the live document.
		StateLog newLog = new StateLog(currentStateName, jsonUtil.read(this.input.jsonString()));
		logs.add(newLog);
		currentStateLog = newLog;
	}

	/**
	 * Marks the current log as finished
	 * 
	 * the output of the execution is captured in the log at this point
	 */
	public void finishLog() {
		// The finishedAt check makes repeated calls harmless: a second call neither moves the
		// finish time nor overwrites the recorded output.
		if (currentStateLog != null && currentStateLog.getFinishedAt() == null) {
			currentStateLog.setFinishedAt(Instant.now());
			currentStateLog.setOutput(jsonUtil.read(this.input.jsonString()));
		}
	}

	/**
	 * Can be used to determine if extra logging should be included during execution.
	 * 
	 * A DEBUG flag set to true in the context indicates that extra logging and debugging is required.
	 * 
	 * @return true if the execution should capture lots of logging for debugging.
	 */
	public boolean debug() {
		// Only a Boolean true enables debug; a missing key, null or the string "true" all give
		// false.
		return Boolean.TRUE.equals(this.context.get(StateMachineConstants.DEBUG));
	}

	/**
	 * The jsonUtil is required because log snapshots are taken through it.
	 */
	public Execution(final JsonUtil jsonUtil) {
		this.jsonUtil = jsonUtil;
	}
}
