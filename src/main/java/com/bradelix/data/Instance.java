/*
 * Bean of one instance as parsed: property stays a JSON string, resources a list, the two effect
 * codes ints and material a nested bean. Values are stored as given and stay null or zero until
 * set.
 */
package com.bradelix.data;

import java.util.List;

/**
 * One AR instance: its effect (owner 0 = SDK widgets, 1 = customer widgets), its property JSON and resources.
 */
public class Instance {
	private String property;
	private List<Resource> resources;
	private int effect_type;
	/**
	 * Owner codes other than 0 and 1 are stored without complaint.
	 */
	private int effect_owner;
	private Material material;

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public List<Resource> getResources() {
		return resources;
	}

	public void setResources(List<Resource> resources) {
		this.resources = resources;
	}

	public int getEffect_type() {
		return effect_type;
	}

	public void setEffect_type(int effect_type) {
		this.effect_type = effect_type;
	}

	public int getEffect_owner() {
		return effect_owner;
	}

	public void setEffect_owner(int effect_owner) {
		this.effect_owner = effect_owner;
	}

	public Material getMaterial() {
		return material;
	}

	public void setMaterial(Material material) {
		this.material = material;
	}

}
