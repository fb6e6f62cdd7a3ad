package com.syvilin.cloud.workflow.awsonprem;

import lombok.Getter;
import lombok.Setter;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class StateLog {
	@Getter
	private final String name;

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

	/**
	 * startedAt is fixed at construction; finishedAt and output stay null until the owning
	 * execution finishes the log.
	 */
	public StateLog(String name, Object input) {
		this.name = name;
		this.input = input;
		this.startedAt = Instant.now();
	}
}
