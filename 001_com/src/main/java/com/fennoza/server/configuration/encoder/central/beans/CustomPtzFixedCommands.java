/*
 * Groups the fixed PTZ commands of a custom protocol. Pan and tilt in each direction have separate
 * slow, medium and fast commands. Zoom, focus and iris each form an opposing pair of continuous
 * commands, and autofocus, auto iris and backlight are toggles. Any command left null is omitted
 * from JSON. The class is Serializable because the copy of CustomPtzConfiguration clones the whole
 * object tree, including this one.
 */
package com.fennoza.server.configuration.encoder.central.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class CustomPtzFixedCommands implements Serializable {

    /**
     * Pan and tilt use the three-speed wrapper, so each of the four directions carries its own
     * slow, medium and fast command rather than one command with a speed value.
     */
    private ThreeSpeedContinuousPtzCommand panLeft;
    private ThreeSpeedContinuousPtzCommand panRight;
    private ThreeSpeedContinuousPtzCommand tiltUp;
    private ThreeSpeedContinuousPtzCommand tiltDown;
    /**
     * Zoom, focus and iris are single-speed continuous commands set up in opposing pairs: tele and
     * wide, near and far, open and close. Setting one side of a pair does not fill in the other.
     */
    private ContinuousPtzCommand zoomTele;
    private ContinuousPtzCommand zoomWide;
    private ContinuousPtzCommand focusNear;
    private ContinuousPtzCommand focusFar;
    /**
     * Autofocus, auto iris and backlight use a toggle command instead of a continuous one, and
     * each stays null unless the protocol supplies it.
     */
    private TogglePtzCommand autoFocus;
    private ContinuousPtzCommand irisOpen;
    private ContinuousPtzCommand irisClose;
    private TogglePtzCommand autoIris;
    private TogglePtzCommand backlight;

    public ThreeSpeedContinuousPtzCommand getPanLeft() {
        return panLeft;
    }

    public void setPanLeft(ThreeSpeedContinuousPtzCommand panLeft) {
        this.panLeft = panLeft;
    }

    public ThreeSpeedContinuousPtzCommand getPanRight() {
        return panRight;
    }

    public void setPanRight(ThreeSpeedContinuousPtzCommand panRight) {
        this.panRight = panRight;
    }

    public ThreeSpeedContinuousPtzCommand getTiltUp() {
        return tiltUp;
    }

    public void setTiltUp(ThreeSpeedContinuousPtzCommand tiltUp) {
        this.tiltUp = tiltUp;
    }

    public ThreeSpeedContinuousPtzCommand getTiltDown() {
        return tiltDown;
    }

    public void setTiltDown(ThreeSpeedContinuousPtzCommand tiltDown) {
        this.tiltDown = tiltDown;
    }

    public ContinuousPtzCommand getZoomTele() {
        return zoomTele;
    }

    public void setZoomTele(ContinuousPtzCommand zoomTele) {
        this.zoomTele = zoomTele;
    }

    public ContinuousPtzCommand getZoomWide() {
        return zoomWide;
    }

    public void setZoomWide(ContinuousPtzCommand zoomWide) {
        this.zoomWide = zoomWide;
    }

    public ContinuousPtzCommand getFocusNear() {
        return focusNear;
    }

    public void setFocusNear(ContinuousPtzCommand focusNear) {
        this.focusNear = focusNear;
    }

    public ContinuousPtzCommand getFocusFar() {
        return focusFar;
    }

    public void setFocusFar(ContinuousPtzCommand focusFar) {
        this.focusFar = focusFar;
    }

    public TogglePtzCommand getAutoFocus() {
        return autoFocus;
    }

    public void setAutoFocus(TogglePtzCommand autoFocus) {
        this.autoFocus = autoFocus;
    }

    public ContinuousPtzCommand getIrisOpen() {
        return irisOpen;
    }

    public void setIrisOpen(ContinuousPtzCommand irisOpen) {
        this.irisOpen = irisOpen;
    }

    public ContinuousPtzCommand getIrisClose() {
        return irisClose;
    }

    public void setIrisClose(ContinuousPtzCommand irisClose) {
        this.irisClose = irisClose;
    }

    public TogglePtzCommand getAutoIris() {
        return autoIris;
    }

    public void setAutoIris(TogglePtzCommand autoIris) {
        this.autoIris = autoIris;
    }

    public TogglePtzCommand getBacklight() {
        return backlight;
    }

    public void setBacklight(TogglePtzCommand backlight) {
        this.backlight = backlight;
    }
}
