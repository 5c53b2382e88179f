/*
 * Describes one configurable parameter for JSON output: its name, display text, type, allowed
 * values, validation, length limit and numeric range. Every constructor chains down to the
 * eight-argument constructor, which sets the fields and checks the value list for select types.
 * The twelve-argument constructor runs that constructor first and then adds the range. Equality
 * depends only on name and type.
 */
package com.fennoza.server.cams.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.StringUtils;

public class ParamDescription {

    private String m_param_name;
    private String m_param_friendly_name;
    private String m_param_type;
    private ParamValue[] m_param_value;
    private String m_param_validation;
    private boolean m_param_exclusive;
    private String m_param_hint;
    private String m_param_watermark;
    /**
     * Constructors that take no length argument pass -1 here.
     */
    private int m_param_max_length;
    private boolean m_param_multiline;
    private boolean m_templatable;
    /**
     * The range fields are set only by the twelve-argument constructor or by their setters; every
     * other constructor leaves them at 0.
     */
    private long m_max;
    private long m_min;
    private long m_step;
    private long m_defaultValue;

    /**
     * Empty strings and an empty value array, chained through to a max length of -1 with both
     * flags false.
     */
    public ParamDescription() {
        this("", "", "", new ParamValue[0], "");
    }

    public ParamDescription(String param_name, String param_friendly_name, String param_type, String param_validation) {
        this(param_name, param_friendly_name, param_type, new ParamValue[0], param_validation);
    }

    /**
     * Passes a max length of -1 and false for multiline and templatable; the range stays at 0.
     */
    public ParamDescription(String param_name, String param_friendly_name, String param_type,
                            ParamValue[] param_value, String param_validation)
    {
        this(param_name, param_friendly_name, param_type, param_value, param_validation, -1, false, false);
    }

    public ParamDescription(String param_name, String param_friendly_name, String param_type,
                            String param_validation, int param_max_length, boolean param_multiline)
    {
        this(param_name, param_friendly_name, param_type, new ParamValue[0], param_validation, param_max_length, param_multiline, false);
    }

    public ParamDescription(String param_name, String param_friendly_name, String param_type,
                            String param_validation, int param_max_length, boolean param_multiline, boolean templatable)
    {
        this(param_name, param_friendly_name, param_type, new ParamValue[0], param_validation, param_max_length, param_multiline, templatable);
    }

    /**
     * For numeric parameters: no value list, empty validation and a max length of -1, with the
     * range set after the main constructor returns.
     */
    public ParamDescription(String param_name, String param_friendly_name, String param_type, long min, long max, long step, long defaultValue)
    {
        this(param_name, param_friendly_name, param_type, new ParamValue[0], "", -1, false, false, min, max, step, defaultValue);
    }

    /**
     * Exclusive, hint and watermark are always set here to false and empty strings, and this class
     * has no setter for them.
     */
    public ParamDescription(String param_name, String param_friendly_name, String param_type,
                            ParamValue[] param_value, String param_validation, int param_max_length, boolean param_multiline, boolean templatable)
    {
        m_param_name = param_name;
        m_param_friendly_name = param_friendly_name;
        m_param_type = param_type;
        m_param_value = param_value;
        m_param_validation = param_validation;
        m_param_exclusive = false;
        m_param_hint = "";
        m_param_watermark = "";
        m_param_max_length = param_max_length;
        m_param_multiline = param_multiline;
        m_templatable = templatable;

        // Only the types singleselect_icon and multiselect are checked: the array must be non-null
        // and each entry's value non-empty. For example, a multiselect with values "a" and ""
        // passes the first entry and throws on the second. Other types accept any array, including
        // null.
        if (param_type.equals("singleselect_icon") || param_type.equals("multiselect"))
        {
            if(param_value == null)
                throw new IllegalArgumentException("Value list can't be null.");

            for (ParamValue value: param_value) {
                if(StringUtils.isEmpty(value.getValue()))
                    throw new IllegalArgumentException("No empty values allowed.");
            }
        }
    }

    /**
     * Running the eight-argument constructor first means the select-type checks apply before the
     * range fields are assigned.
     */
    public ParamDescription(String param_name, String param_friendly_name, String param_type,
                            ParamValue[] param_value, String param_validation, int param_max_length, boolean param_multiline, boolean templatable,
                            long min, long max, long step, long defaultValue)
    {
        this(param_name, param_friendly_name, param_type, param_value, param_validation, param_max_length, param_multiline, templatable);
        m_min = min;
        m_max = max;
        m_step = step;
        m_defaultValue = defaultValue;
    }

    @JsonProperty("param")
    public String getParamName() {
        return m_param_name;
    }

    @JsonProperty("param")
    public void setParamName(String param_name) {
        m_param_name = param_name;
    }

    @JsonProperty("description")
    public String getParamFriendlyName() {
        return m_param_friendly_name;
    }

    @JsonProperty("description")
    public void setParamFriendlyName(String param_friendly_name) {
        m_param_friendly_name = param_friendly_name;
    }

    @JsonProperty("type")
    public String getParamType() {
        return m_param_type;
    }

    @JsonProperty("type")
    public void setParamType(String param_type) {
        m_param_type = param_type;
    }

    /**
     * Returns the array itself, so changes to its entries affect this object.
     */
    @JsonProperty("value")
    public ParamValue[] getParamValue() {
        return m_param_value;
    }

    /**
     * Assigning through this setter or setValidation does not repeat the select-type checks done
     * in the constructor.
     */
    public void setParamValue(ParamValue[] param_value) {
        m_param_value = param_value;
    }

    @JsonProperty("validation")
    public String getParamValidation() {
        return m_param_validation;
    }

    public void setValidation(String param_validation) {
        m_param_validation = param_validation;
    }

    @JsonProperty("exclusive")
    public boolean getParamExclusive() {
        return m_param_exclusive;
    }

    @JsonProperty("hint")
    public String getHint() {
        return m_param_hint;
    }

    @JsonProperty("watermark")
    public String getWatermark() {
        return m_param_watermark;
    }

    @JsonProperty("max_length")
    public int getMaxLength() {
        return m_param_max_length;
    }

    @JsonProperty("multiline")
    public boolean getMultiline() {
        return m_param_multiline;
    }

    @JsonProperty("templatable")
    public boolean getTemplatable() {
        return m_templatable;
    }

    @JsonProperty("max")
    public long getMax() {
        return m_max;
    }

    public void setMax(long max){
        m_max = max;
    }

    @JsonProperty("min")
    public long getMin() {
        return m_min;
    }

    public void setMin(long min) {
        m_min = min;
    }

    @JsonProperty("step")
    public long getStep() {
        return m_step;
    }

    public void setStep(long step) {
        m_step = step;
    }

    @JsonProperty("defaultValue")
    public long getDefaultValue() {
        return m_defaultValue;
    }

    public void setDefaultValue(long defaultValue) {
       m_defaultValue = defaultValue;
    }

    /**
     * The instanceof test comes first, so a null argument returns false. Two descriptions are
     * equal when name and type match, whatever their friendly name, values or range. This object's
     * name and type must be non-null, or the equals calls throw NullPointerException.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ParamDescription)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        ParamDescription rhs = (ParamDescription) obj;
        return this.m_param_name.equals(rhs.m_param_name) && this.m_param_type.equals(rhs.m_param_type);
    }

    /**
     * Built from the same two fields as equals, so equal objects hash alike. For example, a null
     * name and a null type give 155 * 31 = 4805.
     */
    @Override
    public int hashCode() {
        int hash = 155 + (m_param_name == null ? 0 : m_param_name.hashCode());
        hash = hash * 31 + (m_param_type == null ? 0 : m_param_type.hashCode());
        return hash;
    }
}
