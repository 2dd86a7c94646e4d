/*
 * The reply for the device's risk: it extends BaseResponse, so it also carries code, message and
 * status, and adds the score, level, incompleteness flags and factors.
 */
package com.belnovia.viaprotect.model;

import com.belnovia.viaprotect.model.reponse.BaseResponse;

import java.util.List;

import sensors.JsonField;

/**
 * The device's risk: a score (-1 when none), its level, bit flags for what is still missing, and
 * the factors behind it.
 */
public class Risk extends BaseResponse {

	/**
	 * Test for -1 before showing the score or comparing it against a scale.
	 */
	@JsonField(value = "score")
	private int score;

	@JsonField(value = "level")
	private String level;

	/**
	 * Each set bit marks one missing input, so 0 means nothing is missing.
	 */
	@JsonField(value = "incompleteness")
	private int incompleteness;

	@JsonField(value = "factors")
	private List<Factor> factors;

	public int getScore() {
		return score;
	}

	public String getLevel() {
		return level;
	}

	public int getIncompleteness() {
		return incompleteness;
	}

	public List<Factor> getFactors() {
		return factors;
	}

	/**
	 * One risk factor: its level (low, moderate, high, severe), its name and what to do about it.
	 */
	public static class Factor {

		@JsonField(value = "name")
		public String name;

		@JsonField(value = "level")
		public String level;

		@JsonField(value = "recommendation")
		public String recommendation;
	}
}
