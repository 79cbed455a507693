/*
 * Holds a single url with a plain getter and setter, not checked and null until set.
 */
package com.lib;

/**
 * One page of a CycleViewPager (passed back on click; may be absent).
 */
public class ADInfo {

	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
