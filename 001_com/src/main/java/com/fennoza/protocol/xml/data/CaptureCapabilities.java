/*
 * Holds the size, frame-rate and granularity limits of a capture source plus its analog format;
 * clone is a shallow Object.clone copy.
 */
package com.fennoza.protocol.xml.data;

public class CaptureCapabilities implements Cloneable {
	public int max_width;
	public int max_height;
	public int min_width;
	public int min_height;
	public int min_frame_rate;
	public int max_frame_rate;
	public int width_granularity;
	public int height_granularity;
	public String analog_format;
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
