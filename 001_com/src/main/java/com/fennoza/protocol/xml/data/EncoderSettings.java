/*
 * Stores encoder settings as strings keyed by name, plus a list of camera profiles. Typed put
 * methods turn values into strings, and typed getters parse them back. The value -200 stands for a
 * missing or unreadable number: putting -200 as an int or long removes the key, and the numeric
 * getters return -200 (or -200.0) when the key is absent or its text does not parse. The copy
 * constructor and merge take another instance's settings along with cloned camera profiles.
 */
package com.fennoza.protocol.xml.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class EncoderSettings implements Serializable {

    public LinkedList<CameraProfileData> camera_profiles = new LinkedList<>();

    // the actual settings
    private HashMap<String, String> settings = new HashMap<>();

    public EncoderSettings() {

    }

    public EncoderSettings(EncoderSettings es) {
        settings.putAll(es.settings);
        copyCameraProfiles(es.camera_profiles);
    }

    /**
     * Values from es overwrite matching keys, and keys found only here are kept. The camera
     * profile list, by contrast, is fully replaced by clones of es's profiles.
     */
    public void merge(EncoderSettings es) {
        settings.putAll(es.settings);
        camera_profiles.clear();
        if (null != es.camera_profiles) {
            mergeCameraProfiles(es.camera_profiles);
        }
    }

    public boolean has(String setting) {
        return settings.containsKey(setting);
    }

    public int getInteger(String setting) {
        try {
            return Integer.parseInt(settings.get(setting));
        } catch (Exception ex) {
            return -200;
        }
    }

    /**
     * Gives true for the text "true" in any case or for any integer above zero, so "1" and "7"
     * give true. "0", "-3" and a missing key give false.
     */
    public boolean getBoolean(String setting) {
        try {
            return Boolean.parseBoolean(get(setting))
                    || getInteger(setting) > 0;
        } catch (Exception ex) {
            return false;
        }
    }

    public double getDouble(String setting) {
        try {
            return Double.parseDouble(settings.get(setting));
        } catch (Exception ex) {
            return -200.0;
        }
    }

    public long getLong(String setting) {
        try {
            return Long.parseLong(settings.get(setting));
        } catch (Exception ex) {
            return -200L;
        }
    }

    public String optString(String setting, String defaultResult) {
        return StringUtils.defaultString(get(setting), defaultResult);
    }

    public String getString(String setting) {
        return get(setting);
    }
    
    public String getString(String setting, String defaultStr) {
        String value = get(setting);
        return (value == null) ? defaultStr : value;
    }
    
    public Optional<String> getStringOpt(String setting) {
    	return Optional.ofNullable(get(setting));
    }

    public String get(String setting) {
        return settings.get(setting);
    }

    public void put(String booleanSetting, boolean value) {
        put(booleanSetting, Boolean.toString(value));
    }

    public void put(String booleanSetting, Boolean value) {
        if (value != null) {
            put(booleanSetting, Boolean.toString(value));
        } else {
            remove(booleanSetting);
        }
    }

    public void put(String stringSetting, String value) {
        if (value != null) {
            settings.put(stringSetting, value);
        } else {
            remove(stringSetting);
        }
    }

    /**
     * The value -200 cannot be stored as an int; putting it removes the setting, which matches
     * what getInteger returns for a missing key.
     */
    public void put(String integerSetting, int value) {
        if (value != -200) {
            put(integerSetting, Integer.toString(value));
        } else {
            remove(integerSetting);
        }
    }

    /**
     * Doubles have no sentinel check, so -200.0 is stored as the text "-200.0".
     */
    public void put(String doubleSetting, double value) {
        put(doubleSetting, Double.toString(value));
    }

    public void put(String longSetting, long value) {
        if (value != -200L) {
            put(longSetting, Long.toString(value));
        } else {
            remove(longSetting);
        }
    }

    /**
     * Returns the HashMap's key set view, so removing a key from it removes that setting.
     */
    public Set<String> getSettings() {
        return settings.keySet();
    }

    public void remove(String setting) {
        settings.remove(setting);
    }

    /**
     * Unknown type names are ignored. For int, long and double, a value that fails to parse throws
     * NumberFormatException from the parse call.
     */
    public void put(String setting, String value, String type) {
        switch (type.toLowerCase()) {
        case "string":
            put(setting, value);
            break;
        case "int":
        case "integer":
            put(setting, Integer.parseInt(value));
            break;
        case "bool":
        case "boolean":
            put(setting, Boolean.parseBoolean(value));
            break;
        case "double":
            put(setting, Double.parseDouble(value));
            break;
        case "long":
            put(setting, Long.parseLong(value));
            break;
        default:
            // Unknown encoder setting type format
            break;
        }
    }

    /**
     * Returns the live list, so changes made by the caller affect these settings.
     */
    public List<CameraProfileData> getCameraProfiles() {
        return camera_profiles;
    }

    public Optional<CameraProfileData> getCameraProfile(int input) {
        for (CameraProfileData cameraProfileData : camera_profiles) {
            if (cameraProfileData.input == input) {
                return Optional.of(cameraProfileData);
            }
        }
        return Optional.empty();
    }

    /**
     * Replaces the list with a new one rather than clearing it, so a list handed out earlier by
     * getCameraProfiles is left unchanged.
     */
    public void copyCameraProfiles(List<CameraProfileData> camera_profiles) {
        this.camera_profiles = new LinkedList<>();
        mergeCameraProfiles(camera_profiles);
    }

	private void mergeCameraProfiles(List<CameraProfileData> camera_profiles) {
		camera_profiles.stream()
        .map(CameraProfileData::clone)
        .forEach(p -> this.camera_profiles.add(p));
	}
    
}
