/*
 * Checks whether a long lies in the inclusive range min to max and is a whole number of steps
 * above min. validate applies the bounds test first and only then the step test in validForStep.
 * Example: with min 10, max 50 and step 5, it accepts 25 and rejects 27 and 55.
 */
package com.fennoza.server.configuration.policy;

public class ValidRange {

	private long min;
	private long max;
	private long step;


	/**
	 * Leaves min, max and step at 0, so setStep must run before validate, because validForStep
	 * divides by step.
	 */
	public ValidRange() { }
	public ValidRange(long min, long max, long step) {
		if(step < 1) {
			throw new IllegalArgumentException("Invalid step value " + step);
		}

		this.min = min;
		this.max = max;
		this.step = step;
	}


	public long getMin() {
		return min;
	}

	public void setMin(long min) {
		this.min = min;
	}

	public long getMax() {
		return max;
	}

	public void setMax(long max) {
		this.max = max;
	}


	public long getStep() {
		return step;
	}

	public void setStep(long step) {
		if(step < 1) {
			throw new IllegalArgumentException("Invalid step value " + step);
		}

		this.step = step;
	}


	public boolean validate(long value) {
		try {
			if(value < min || value > max) {
				return false;
			}

			return validForStep(value);
		}
		catch(NumberFormatException e) {
			return false;
		}
	}

	private boolean validForStep(long value) {
		// The offset from min, not the raw value, must divide evenly. With min 3 and step 4, the
		// value 11 gives (11 - 3) % 4 == 0 and passes, while 12 does not.
		return (((value - min) % step == 0));
	}
}
