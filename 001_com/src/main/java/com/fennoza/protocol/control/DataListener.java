/*
 * Receives byte counts from Control for each read and each compressed send.
 */
package com.fennoza.protocol.control;

public interface DataListener {
	public void dataSent(int amount);
	public void dataRead(int amount);
}
