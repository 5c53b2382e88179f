package com.fennoza.server.webservices.rest.model.stream;

import java.util.LinkedList;
import java.util.List;

/**
 * <h1>Representation of an old-style audio quality list, containing individual values
 * for mono and stereo.</h1>
 *
 *
 */
public class LegacyAudioQualityList {

    /**
     * Both lists start empty, so addStereo and addMono work without calling a setter first.
     */
    private List<AudioQuality> stereo   = new LinkedList<AudioQuality>();
    private List<AudioQuality> mono     = new LinkedList<AudioQuality>();

    /**
     * @return supported audio stereo qualities
     */
    public List<AudioQuality> getStereo() {
        return stereo;
    }
    /**
     * @param audioqualities the possible stereo qualities
     */
    public void setStereo(List<AudioQuality> audioqualities) {
        // Replaces the list by reference; after setStereo(null), addStereo throws
        // NullPointerException.
        this.stereo=audioqualities;

    };

    /**
     * @return supported audio mono qualities
     */
    public List<AudioQuality> getMono() {
        return mono;
    }


    /**
     * @param audioqualities the possible mono qualities
     */
    public void setMono(List<AudioQuality> audioqualities) {
        // Same rule as setStereo: a null list here makes addMono throw.
        this.mono=audioqualities;

    };

    /**
     * Conveniance method to add an audio quality for stereo.
     *
     * @param addme the audio quality to add.
     */
    public void addStereo(AudioQuality addme) {
        stereo.add(addme);
    };

    /**
     * Conveniance method to add an audio quality for mono.
     *
     * @param addme the audio quality to add.
     */
    public void addMono(AudioQuality addme) {
        mono.add(addme);
    };

}
