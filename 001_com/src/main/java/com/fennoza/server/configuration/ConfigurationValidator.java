/*
 * Checks a configuration value against its declared data type and, for several types, against the
 * ElementDefinition looked up by key name in the given ConfigurationDefinition. validate picks
 * exactly one type-specific check from the ConfigurationDataType. Each check returns quietly when
 * the value passes and throws IllegalArgumentException at the first rule broken. The list and map
 * checks reuse the string check on each entry, so every entry faces the same length, pattern and
 * valid-value rules. All members are static and share no state.
 */
package com.fennoza.server.configuration;

import com.fennoza.server.configuration.policy.ElementDefinition;
import com.fennoza.server.configuration.policy.ElementValue;
import com.fennoza.server.configuration.policy.ValidRange;
import com.fennoza.server.configuration.policy.beans.TimeRange;
import com.fennoza.server.configuration.policy.beans.TimeRangeList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ConfigurationValidator {

  /**
   * A caller learns of success only because no exception was thrown; nothing runs after the chosen
   * check.
   */
  protected static void validate(ConfigurationDataType type, String keyName, Object value, ConfigurationDefinition cfgdef) {
    switch (type) {
      case BOOLEAN:
        validateAsBooleanPolicyType(keyName, value);
        break;

      case NUMBER:
        validateAsNumberPolicyType(keyName, value, cfgdef);
        break;

      case STRING:
        validateAsStringPolicyType(keyName, value, cfgdef);
        break;

      case HEX_STRING:
        validateAsHexStringPolicyType(keyName, value, cfgdef);
        break;

      case TIMERANGE_LIST:
        validateAsTimerangeListPolicyType(keyName, value, cfgdef);
        break;

      case STRING_LIST:
        validateAsStringListPolicyType(keyName, value, cfgdef);
        break;

      case STRING_MAP:
        validateAsStringMapPolicyType(keyName, value, cfgdef);
        break;

      case SIMPLE_DATE:
        validateAsSimpleDate(keyName, value, cfgdef);
        break;

      default:
        throw new IllegalArgumentException("Unknown configuration type - " + value);
    }
  }

  /**
   * Rules run in a fixed order: max length, then pattern, then valid values, and each rule is
   * skipped when its property is null; for example, with max length 5 the value "abcdef" (length
   * 6) fails before the pattern is tried.
   */
  protected static void validateAsStringPolicyType(String keyName, Object value, ConfigurationDefinition cfgdef) {
    if (!(value instanceof String)) {
      throw new IllegalArgumentException(keyName + " - does not contain a String value");
    }
    ElementDefinition def = cfgdef.getDefinition(keyName);
    String strValue = (String) value;
    Long maxLength;
    if ((maxLength = def.getMaxLength()) != null && strValue.length() > maxLength) {
      throw new IllegalArgumentException(keyName + " - value is > max length of " + maxLength);
    }
    String validation;
    // String.matches requires the whole string to fit the pattern, not just a part of it.
    if ((validation = def.getValidation()) != null && !strValue.matches(validation)) {
      throw new IllegalArgumentException(keyName + " - " + def.getValidationMessage());
    }
    List<ElementValue<String>> validValues;
    if ((validValues = def.getValidValues()) != null) {
      if (validValuesDoesNotContain(validValues, strValue)) {
        throw new IllegalArgumentException(value + " is not in the list of valid values for " + keyName);
      }
    }
  }

  protected static void validateAsBooleanPolicyType(String keyName, Object value) {
    if (!(value instanceof Boolean)) {
      throw new IllegalArgumentException(keyName + " - is not a Boolean value");
    }
  }

  /**
   * Only a Long passes the type test, so an Integer of the same value is rejected; the range is
   * checked before the list of valid values.
   */
  protected static void validateAsNumberPolicyType(String keyName, Object value, ConfigurationDefinition cfgdef) {
    if (!(value instanceof Long)) {
      throw new IllegalArgumentException(value + " does not contain a valid long value");
    }
    ElementDefinition def = cfgdef.getDefinition(keyName);
    Long lValue = (Long) value;
    ValidRange range;
    if ((range = def.getRange()) != null) {
      if (!range.validate(lValue)) {
        throw new IllegalArgumentException(keyName + " does not contain a value in the valid range");
      }
    }
    List<ElementValue<Long>> validValues;
    if ((validValues = def.getValidValues()) != null) {
      if (validValuesDoesNotContain(validValues, lValue)) {
        throw new IllegalArgumentException(value + " is not in the list of valid values for " + keyName);
      }
    }
  }

  protected static void validateAsHexStringPolicyType(String keyName, Object value, ConfigurationDefinition cfgdef) {
    if (!(value instanceof String)) {
      throw new IllegalArgumentException(value + " does not contain a valid string value");
    }
    // The (?i) flag accepts upper and lower case, and the + means an empty string fails; "0aF3"
    // passes, while "0x1F" fails on the x.
    if (!((String) value).matches("(?i)^[a-f0-9]+$")) {
      throw new IllegalArgumentException(value + " - is not a hexadecimal string.");
    }
  }
  
  /**
   * Each period must start no later than it ends, with equal start and end allowed, and must lie
   * within the definition's min and max; with a range of 0 to 100, the period 10 to 120 fails on
   * its end.
   */
  protected static void validateAsTimerangeListPolicyType(String keyName, Object value, ConfigurationDefinition cfgdef) {
    if (!(value instanceof TimeRangeList)) {
      throw new IllegalArgumentException(keyName + " - value is not a TimeRangeList");
    }

    ElementDefinition def = cfgdef.getDefinition(keyName);

    TimeRangeList rangeList = (TimeRangeList) value;
    List<TimeRange> periods = rangeList.getPeriods();
    for (TimeRange period : periods) {
      long periodStart = period.getStart();
      long periodEnd = period.getEnd();
      if (periodStart > periodEnd) {
        throw new IllegalArgumentException(String.format("Period must begin before it ends %d %d", periodStart, periodEnd));
      }

      ValidRange range = def.getRange();
      long min = range.getMin();
      if (periodStart < min) {
        throw new IllegalArgumentException(String.format("Period start (%d) cannot be less than %d", periodStart, min));
      }
      long max = range.getMax();
      if (periodEnd > max) {
        throw new IllegalArgumentException(String.format("Period end (%d) cannot be more than %d", periodEnd, max));
      }
    }
  }

  /**
   * The list's elements are checked one at a time, and the first bad element stops the loop; its
   * specific reason is replaced by a message that names the element.
   */
  protected static void validateAsStringListPolicyType(String keyName, Object value, ConfigurationDefinition cfgdef) {
    if (!(value instanceof List)) {
      throw new IllegalArgumentException(keyName + " - value is not a List");
    }

    ((List) value).stream().forEach(object -> {
      try {
        validateAsStringPolicyType(keyName, object, cfgdef);
      }
      catch (IllegalArgumentException ex) {
        throw new IllegalArgumentException(object + " in List is not a valid String for this element");
      }
    });
  }

  /**
   * Only the map's values go through the string check and the keys are never checked; the error
   * names the key of the first failing entry.
   */
  protected static void validateAsStringMapPolicyType(String keyName, Object value, ConfigurationDefinition cfgdef) {
    if (!(value instanceof Map)) {
      throw new IllegalArgumentException(keyName + " - value is not a List");
    }

    ((Map) value).entrySet().stream().forEach(entrySet -> {
      try {
        Map.Entry<String, String> entry = (Map.Entry<String, String>) entrySet;

        validateAsStringPolicyType(keyName, entry.getValue(), cfgdef);
      }
      catch (IllegalArgumentException ex) {
        Map.Entry<String, String> entry = (Map.Entry<String, String>) entrySet;
        throw new IllegalArgumentException(entry.getKey() + " in map is not a valid String for this element");
      }
    });
  }

  /**
   * No definition is consulted; the string only has to parse in year/month/day form with slashes.
   */
  protected static void validateAsSimpleDate(String keyName, Object value, ConfigurationDefinition cfgdef) {
    if (!(value instanceof String)) {
      throw new IllegalArgumentException(keyName + " - value is not a String");
    }

    try {
      // A new formatter on each call means no SimpleDateFormat instance is shared between threads.
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
      // With lenient parsing off, a day past the end of its month is rejected rather than rolled
      // into the next month.
      dateFormat.setLenient(false);
      // DateFormat.parse reads from the start of the string and does not require the whole string
      // to be consumed.
      dateFormat.parse(value.toString());

    }
    catch (ParseException e) {
      throw new IllegalArgumentException(keyName + " is not a valid date");
    }

  }

  /**
   * Each ElementValue's value is compared with equals, so an empty list rejects every value; with
   * valid values [1L, 2L] and value 3L the method returns true.
   */
  protected static <T> boolean validValuesDoesNotContain(List<ElementValue<T>> validValues, T value) {
    return validValues.stream().map(v -> v.getValue()).noneMatch(v -> v.equals(value));
  }

  /**
   * The exception is returned, not thrown, so the caller decides whether to throw it; its message
   * reads "The definition for <key> does not contain <property>".
   */
  @NotNull
  protected static IllegalArgumentException buildNotFoundError(String keyName, String propertyName) {
    StringBuilder errMsg = new StringBuilder();
    errMsg.append("The definition for ").append(keyName).append(" does not contain ").append(propertyName);

    return new IllegalArgumentException(errMsg.toString());
  }
}
