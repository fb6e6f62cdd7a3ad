package com.syvilin.cloud.workflow.awsonprem.model;

import lombok.Getter;
import lombok.Setter;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class StateLog {
	@Getter
	private final String name;

	@Getter
	private final String type;

	@Getter
	private final Object input;

	@Getter
	private final Instant startedAt;

	@Getter
	@Setter
	private Instant finishedAt;

	@Getter
	@Setter
	private List<String> conditions = new ArrayList<>();

	@Getter
	@Setter
	private Object output;

	@Getter
	@Setter
	private Long executionMilliseconds;

	@Getter
	private List<StateLog> subProcessLogs = new ArrayList<>();

	@Getter
	private List<Detail> details = new ArrayList<>();

	/**
	 * startedAt is fixed at construction; finishedAt and output stay null until the owning
	 * execution finishes the log.
	 */
	public StateLog(String name, Object input) {
		this(name, null, input);
	}

	public StateLog(String name, String type, Object input) {
		this.name = name;
		this.type = type;
		this.input = input;
		this.startedAt = Instant.now();
	}

	/**
	 * Used when a stored log is read back; the stored values then replace these.
	 */
	private StateLog() {
		this(null, null, null);
	}

	/**
	 * One entry of a state's trace, such as a Choice condition or an API request body.
	 */
	public record Detail(String type, String value) {
	}
}
