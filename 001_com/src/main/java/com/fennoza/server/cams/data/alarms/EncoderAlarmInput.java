/*
 * Immutable pair of an input number and its display name, both fixed in the constructor.
 */
package com.fennoza.server.cams.data.alarms;

/**
 * A video input an alarm can show: its number (-1 for none) and its name.
 */
public class EncoderAlarmInput {
    private final int input;
    private final String name;

    public EncoderAlarmInput(int input, String name) {
        this.input = input;
        this.name = name;
    }

    public int getInput() {
        return input;
    }

    public String getName() {
        return name;
    }
}
