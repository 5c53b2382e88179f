/*
 * Holds object store settings as a Jackson-bound bean, with getters and setters for each field.
 * Any property the JSON leaves out keeps its field default. The store type is FS or S3, and FS is
 * the default.
 */
package com.fennoza.server.configuration.server.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown keys in the JSON are skipped on read instead of failing the binding.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObjectStoreSettings {

	public enum StoreType {
		FS, S3
	}

	private int ageCheckHour = 2;
	/**
	 * The defaults of 80 and 95 keep the low water mark below the high water mark.
	 */
	private int lowWater = 80;
	private int highWater = 95;
	private int maxAge = 30;
	private int spaceCheckFrequency = 10;
	private StoreType storeType = StoreType.FS;

	/**
	 * Has no default, so it stays null unless the JSON or a caller sets it.
	 */
	private String bucketName;

	public int getAgeCheckHour() {
		return ageCheckHour;
	}

	public void setAgeCheckHour(int ageCheckHour) {
		this.ageCheckHour = ageCheckHour;
	}

	public int getLowWater() {
		return lowWater;
	}

	public void setLowWater(int lowWater) {
		this.lowWater = lowWater;
	}

	public int getHighWater() {
		return highWater;
	}

	public void setHighWater(int highWater) {
		this.highWater = highWater;
	}

	public int getMaxAge() {
		return maxAge;
	}

	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}

	public int getSpaceCheckFrequency() {
		return spaceCheckFrequency;
	}

	public void setSpaceCheckFrequency(int spaceCheckFrequency) {
		this.spaceCheckFrequency = spaceCheckFrequency;
	}

	public StoreType getStoreType() {
		return storeType;
	}

	public void setStoreType(StoreType storeType) {
		this.storeType = storeType;
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}
}
