/*
 * Carries an SMS message's recipients and text as a Jackson bean. setToList takes varargs, so one
 * or several recipients can be passed directly, and the resulting array is stored as is.
 */
package com.fennoza.server.cams.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SMSMessage
{
    private String[] to_list;
    private String content;

    @JsonProperty
    public String[] getToList() {
        return to_list;
    }

    public void setToList(String... val) {
        this.to_list = val;
    }

    @JsonProperty
    public String getContent() {
        return content;
    }

    public void setContent(String val) {
        this.content = val;
    }
}
