/*
 * Holds one stored face feature: an identifier, the feature bytes that a search feature is
 * compared against, and an untyped extra value that is carried along with matches.
 */
package com.rennorio.THFace.common.compare;

public class Feature {
	String featrueId;
	byte[] feature;
	Object extra;
	
	public String getFeatrueId() {
		return featrueId;
	}
	public void setFeatrueId(String featrueId) {
		this.featrueId = featrueId;
	}
	public byte[] getFeature() {
		return feature;
	}
	public void setFeature(byte[] feature) {
		this.feature = feature;
	}
	public Object getExtra() {
		return extra;
	}
	public void setExtra(Object extra) {
		this.extra = extra;
	}
}
