package com.renlevik.learn.service.learning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.renlevik.learn.learning.Theme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class ThemesResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Empty rather than null when the JSON has no themes, since callers iterate it directly.
	 */
	private List<Theme> themes = new ArrayList<>();

	public List<Theme> getThemes() {
		return themes;
	}
	public void setThemes(List<Theme> themes) {
		this.themes = themes;
	}
}
