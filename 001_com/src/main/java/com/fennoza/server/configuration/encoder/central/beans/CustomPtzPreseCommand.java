/*
 * One preset entry of a custom PTZ protocol: an index plus two strings named set and go, held in
 * the preset commands list of CustomPtzConfiguration.
 */
package com.fennoza.server.configuration.encoder.central.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class CustomPtzPreseCommand implements Serializable {

    /**
     * index is a Long, so a missing index stays null rather than 0, which leaves the null check to
     * the definition.
     */
    private Long index;
    private String set;
    private String go;

    public Long getIndex() {
        return index;
    }

    public void setIndex(Long index) {
        this.index = index;
    }

    public String getSet() {
        return set;
    }

    public void setSet(String set) {
        this.set = set;
    }

    public String getGo() {
        return go;
    }

    public void setGo(String go) {
        this.go = go;
    }
}
