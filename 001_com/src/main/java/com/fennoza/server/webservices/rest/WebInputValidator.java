package com.fennoza.server.webservices.rest;

import static com.fennoza.utils.logger.Slf4jLoggerManager.getSystemLogger;

import java.util.List;
import java.util.function.Predicate;

/**
 * Provides validation checks for input ensuring valid input and prevent injection attacks.
 *
 */
public class WebInputValidator {

	/**
	 * Matches:
	 * 		<code>100.1.1.1<code>
	 * 		<code>192.168.{0,1,2}.{0,1,2,3}</code>
	 * Does not match
	 * 		<code> "127.0.0.256"<code>
	 */
	private static final String VALID_IPV4_REGEX = "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";

	/**
	 * Validates that the entered param is a valid IPV4 address. Throws a typed TVI Exception
	 * @param param The value to check
	 * @return The validated parameter
	 */
	public static String validateIPv4(String param) {
		if(param != null && param.matches(VALID_IPV4_REGEX)) {
			return param;
		}
        getSystemLogger().debug("validation error: {} is not a valid IP address", param);
		// Every validator in this class throws the same "invalid_parameter" code. The rejected
		// value appears only in the debug log.
		throw new TVICommandException("invalid_parameter");
	}

	/*
	 * Safe regex validations
	 */

	public static String validateMatches(String param, String regex) {
		// String.matches applies the regex to the whole string, not a substring. param is
		// dereferenced directly, so callers pass a non-null value.
		if(param.matches(regex)) {
			return param;
		}
        getSystemLogger().debug("validation error: {} does not match {}", param, regex);
		throw new TVICommandException("invalid_parameter");
	}

	/*
	 * Safe string parameters
	 */

    /**
     * Validates that the String length of the <code>param</code> is within the range set by (<code>minLength,<code>maxLength)</code>
     * @param param The string to check
     * @param minLength The minimum string length (inclusive)
     * @param maxLength The maximum string length (inclusive)
     * @return The <code>param</code>
     */
    public static String validateStringLengthBetween(String param, int minLength, int maxLength) {
        // Both bounds are inclusive and null is rejected. With min 3 and max 5, "abc" and "abcde"
        // pass but "ab" fails.
        if(param != null && param.length() <= maxLength && param.length() >= minLength) {
            return param;
        }
        getSystemLogger().debug("validation error: {} must be between {} and {} chars in length", param,  minLength, maxLength);
        throw new TVICommandException("invalid_parameter");
    }


    /**
     * Validates that the String length is at most the specified parameter. Allows null input returning the null value
     * @param param to be validated
     * @param maxLength The maximum allowable length
     * @return The string parameter. Can be <code>null</code>.
     */
    public static String validateMaxStringLength(String param, int maxLength) {

        // Null counts as absent and passes, unlike validateMinStringLength, which rejects null.
        if(param == null) {
            return null;
        }

        if(param != null && param.length() <= maxLength) {
            return param;
        }
        getSystemLogger().debug("validation error: {} must be at most {} chars in length", param,  maxLength);
        throw new TVICommandException("invalid_parameter");
    }

    /**
     * Validates that the String length is at least the specified parameter.
     * @param param to be validated
     * @param minLength The minimum allowable length
     * @return The string parameter.
     */
    public static String validateMinStringLength(String param, int minLength) {

        if(param != null && param.length() >= minLength) {
            return param;
        }
        getSystemLogger().debug("validation error: {} must be at least {} chars in length", param,  minLength);
        throw new TVICommandException("invalid_parameter");
    }


	/*
	 * Safe int parameters
	 */

	public static int validateRange(int param, int min, int max) {
		// Both ends are inclusive. If min is greater than max, no value passes.
		if(param >= min && param <= max) {
			return param;
		}
        getSystemLogger().debug("validation error: {} is not in range {} - {}", param, min, max);
		throw new TVICommandException("invalid_parameter");
	}

	public static int validateEquals(int param, int equals) {
		if(param == equals) {
			return param;
		}
        getSystemLogger().debug("validation error: {} does not equal {}", param, equals);
		throw new TVICommandException("invalid_parameter");
	}

	/*
	 * Safe string validations
	 */

	public static String validateNotEmpty(String param) {
		// Both null and "" are rejected, but a whitespace-only string passes.
		if(param != null && !param.isEmpty()) {
			return param;
		}
        getSystemLogger().debug("validation error: was empty ");
		throw new TVICommandException("invalid_parameter");
	}

	/*
	 * Validations for reusables
	 */

	public static <T> T validateIn(T param, List<T> valid, Predicate<? super T> predicate) {
		// Only the predicate decides membership, and param is returned unchanged. An empty list
		// always fails.
		if(!valid.stream().anyMatch(predicate)) {
		    getSystemLogger().debug("validation error: {} does not contain {}", valid, param);
			throw new TVICommandException("invalid_parameter");
		}

		return param;
	}

	public static <T> T validateIn(T param, List<T> valid) {
		// param.equals is called on each element, so param must be non-null. Null elements in
		// valid are tolerated.
		Predicate<T> predicate = t -> param.equals(t);
		return validateIn(param, valid, predicate);
	}


}
