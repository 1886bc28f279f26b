/*
 * Holds the word and minute totals the service returns for a journey, read by Jackson through the
 * setters.
 */
package com.renlevik.learn.service.learning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * Totals for one journey. Both read 0 when the JSON lacks them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class JourneyStatsResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Plain int counts, so they cannot tell a missing value apart from a real zero.
	 */
	private int totalWords;
	private int totalMinutes;

	public int getTotalWords() {
		return totalWords;
	}
	public void setTotalWords(int totalWords) {
		this.totalWords = totalWords;
	}

	public int getTotalMinutes() {
		return totalMinutes;
	}
	public void setTotalMinutes(int totalMinutes) {
		this.totalMinutes = totalMinutes;
	}
}
