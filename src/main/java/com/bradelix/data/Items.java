/*
 * The contents list is stored and returned as given, null until set.
 */
package com.bradelix.data;

import java.util.List;

/**
 * One recognized item and its contents.
 */
public class Items {
	private List<Contents> contents;

	public List<Contents> getContents() {
		return contents;
	}

	public void setContents(List<Contents> contents) {
		this.contents = contents;
	}

}
