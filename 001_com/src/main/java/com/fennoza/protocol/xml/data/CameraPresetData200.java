/*
 * Plain value holder pairing a preset id with its name; the defaults are id -200 and a null name.
 */
package com.fennoza.protocol.xml.data;

import java.util.Objects;

public class CameraPresetData200 {

    public String name = null;
    public int    id   = -200;

    public CameraPresetData200() {
        // nothing to do here
    }

    public CameraPresetData200(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public boolean equals(Object arg) {
        if(arg == null) return false;
        if(!(arg instanceof CameraPresetData200)) return false;
        CameraPresetData200 cpd = (CameraPresetData200) arg;
        // Equal only when both the name, which may be null, and the id match.
        return (Objects.equals(cpd.name, name) && cpd.id == id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, id);
    }
}
