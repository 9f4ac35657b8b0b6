/*
 * The list is stored and returned as given, null until set, never copied.
 */
package com.bradelix.data;

import java.util.List;

/**
 * Cloud recognition answer: the instances bound to the recognized image.
 */
public class CloudRecoResult {
	private List<Instance> instances;

	public List<Instance> getInstances() {
		return instances;
	}

	public void setInstances(List<Instance> instances) {
		this.instances = instances;
	}

}
