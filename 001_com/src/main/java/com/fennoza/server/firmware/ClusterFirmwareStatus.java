/*
 * Mutable, serializable snapshot of one encoder's firmware update within a cluster: percent done,
 * progress state, error text, encoder name and two timestamps. Each getter and setter pair reads
 * or writes one field directly, with no checks.
 */
package com.fennoza.server.firmware;

import java.io.Serializable;

public class ClusterFirmwareStatus implements Serializable {
	private int m_percent_complete;
	private FirmwareUpdateExecutor.UpdateProgress m_update_progress;
	private String m_error;
	private long m_complete_time;
	private String m_encoder_name;
	private long m_update_time;

	/**
	 * complete_time and update_time are adjacent long parameters, so passing them in the wrong
	 * order still compiles. The argument order also differs from the field order, with
	 * encoder_name last here.
	 */
	public ClusterFirmwareStatus(int percent_complete, FirmwareUpdateExecutor.UpdateProgress update_progress, String error, long complete_time, long update_time,
								 String encoder_name) {
		m_percent_complete = percent_complete;
		m_update_progress = update_progress;
		m_error = error;
		m_complete_time = complete_time;
		m_update_time = update_time;
		m_encoder_name = encoder_name;
	}

	public int getPercentComplete() {
		return m_percent_complete;
	}

	public void setPercentComplete(int percentComplete) {
		m_percent_complete = percentComplete;
	}

	public FirmwareUpdateExecutor.UpdateProgress getUpdateProgress() {
		return m_update_progress;
	}

	public void setUpdateProgress(FirmwareUpdateExecutor.UpdateProgress updateProgress) {
		m_update_progress = updateProgress;
	}

	public long getCompleteTime() {
		return m_complete_time;
	}

	public void setCompleteTime(long completeTime) {
		m_complete_time = completeTime;
	}

	public long getUpdateTime() {
		return m_update_time;
	}

	public void setUpdateTime(long updateTime) {
		m_update_time = updateTime;
	}

	public String getEncoderName() {
		return m_encoder_name;
	}

	/**
	 * The parameter shares the field's name, which is why the assignment needs this.
	 */
	public void setEncoderName(String m_encoder_name) {
		this.m_encoder_name = m_encoder_name;
	}

	public void setError(String error){
		m_error = error;
	}

	public String getError(){
		return m_error;
	}
}
