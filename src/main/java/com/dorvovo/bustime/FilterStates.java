/*
 * Mutable pair of a destination name and its checkbox state, read and written by FilterActivity's
 * adapter as boxes are clicked or cleared.
 */
package com.dorvovo.bustime;

public class FilterStates {

	String destination_name = null;
	boolean selected = false;

	public FilterStates(String name, boolean selected) {
		this.destination_name = name;
		this.selected = selected;
	}

	public String getName() {
		return destination_name;
	}

	public void setName(String name) {
		this.destination_name = name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
}
