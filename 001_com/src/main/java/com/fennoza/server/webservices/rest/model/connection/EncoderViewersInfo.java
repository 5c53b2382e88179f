/*
 * Groups an encoder with a seconds count, a transport string and its viewers, all filled in
 * through setters. Instances sort by encoder name.
 */
package com.fennoza.server.webservices.rest.model.connection;

import com.fennoza.server.webservices.rest.model.encoder.EncoderInfo;

import java.util.List;

public class EncoderViewersInfo implements Comparable<EncoderViewersInfo> {

	private EncoderInfo encoder;
	private int secondsActive;
	private String transport;
	private List<EncoderViewerInfo> viewers;

	public EncoderViewersInfo() {
	}

	public EncoderInfo getEncoder() {
		return encoder;
	}

	public void setEncoder(EncoderInfo encoder) {
		this.encoder = encoder;
	}

	public int getSecondsActive() {
		return secondsActive;
	}

	public void setSecondsActive(int secondsActive) {
		this.secondsActive = secondsActive;
	}

	public String getTransport() {
		return transport;
	}

	public void setTransport(String transport) {
		this.transport = transport;
	}

	public List<EncoderViewerInfo> getViewers() {
		return viewers;
	}

	public void setViewers(List<EncoderViewerInfo> viewers) {
		this.viewers = viewers;
	}

	@Override
	public int compareTo(EncoderViewersInfo o) {
		// Both sides need an encoder with a non-null name, or a NullPointerException follows.
		// String order is case-sensitive, so "Zeta" sorts before "alpha".
		return this.encoder.getName().compareTo(o.getEncoder().getName());
	}

	
}
