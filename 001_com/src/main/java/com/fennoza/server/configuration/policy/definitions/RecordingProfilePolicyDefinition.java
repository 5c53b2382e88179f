/*
 * Defines the recording-settings schema for each video source class (4K, 1080p, 720p, SD). The
 * constructor registers four COMPOSITE elements through the inherited put, and each one wraps a
 * nested ConfigurationDefinition with the same five keys: frame size, frame step, I-frame
 * interval, bandwidth and audio. The selectable values are shared static ElementValue constants,
 * so the same instances appear in several lists. The lower the source class, the fewer choices it
 * gets: frame sizes stop at the source's own class, and the bandwidth caps fall from 32 to 8, 4
 * and 2 mbps.
 */
package com.fennoza.server.configuration.policy.definitions;

import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.ConfigurationDefinition;
import com.fennoza.server.configuration.policy.ElementDefinition;
import com.fennoza.server.configuration.policy.ElementValue;

import java.util.Arrays;
import java.util.Collections;

public class RecordingProfilePolicyDefinition extends ConfigurationDefinition
{
    /**
     * Keys inside each composite's nested definition. All four source classes use the same five
     * keys, so a caller can read a setting the same way whatever the class.
     */
    public static final String FRAME_SIZE = "frame_size";
    public static final String FRAME_STEP = "frame_step";
    public static final String IFRAME_INTERVAL = "iframe_interval";
    public static final String BANDWIDTH = "bandwidth";
    public static final String RECORD_AUDIO = "record_audio";

    /**
     * Top-level keys, one per source class, each mapping to a composite element built in the
     * constructor.
     */
    public static final String INPUT_4K = "4k";
    public static final String INPUT_1080P = "1080p";
    public static final String INPUT_720P = "720p";
    public static final String INPUT_SD = "sd";

    /**
     * Frame-size choices: the number is the stored value and the string is the label shown for it.
     * Each composite offers these in the same order, SD first, cut off at its own class.
     */
    public static final ElementValue<Long> DIMS_SD = new ElementValue<>(41943520L, "SD");
    public static final ElementValue<Long> DIMS_720P = new ElementValue<>(83886800L, "720p");
    public static final ElementValue<Long> DIMS_1080P = new ElementValue<>(125830200L, "1080p");
    public static final ElementValue<Long> DIMS_4K   = new ElementValue<>(268437616L, "4K/UHD");
    /**
     * I-frame interval choices, counted in seconds as the element description states.
     */
    public static final ElementValue<Long> I_FRAME_1 = new ElementValue<>(1L, "1 sec");
    public static final ElementValue<Long> I_FRAME_2 = new ElementValue<>(2L, "2 secs");
    public static final ElementValue<Long> I_FRAME_5 = new ElementValue<>(5L, "5 secs");
    public static final ElementValue<Long> I_FRAME_10 = new ElementValue<>(10L, "10 secs");
    /**
     * Frame-step choices. The labels read as a base rate of 25 or 30 fps divided by the step. For
     * example, step 3 gives 25/3 ≈ 8.3 or 30/3 = 10.0, and step 1 keeps the full rate. A larger
     * step means fewer recorded frames.
     */
    public static final ElementValue<Long> FRAME_STEP_5 = new ElementValue<>(5L, "5.0 or 6.0 fps");
    public static final ElementValue<Long> FRAME_STEP_4 = new ElementValue<>(4L, "6.2 or 7.5 fps");
    public static final ElementValue<Long> FRAME_STEP_3 = new ElementValue<>(3L, "8.3 or 10.0 fps");
    public static final ElementValue<Long> FRAME_STEP_2 = new ElementValue<>(2L, "12.5 or 15.0 fps");
    public static final ElementValue<Long> FRAME_STEP_1 = new ElementValue<>(1L, "25.0 or 30.0 fps");
    /**
     * Bandwidth choices in bits per second, matching the labels: 500000 is shown as 0.5 mbps, so
     * 8000000 is 8 mbps. Each composite offers a run of this ladder starting at 0.5 mbps.
     */
    public static final ElementValue<Long> BANDWIDTH_HALF = new ElementValue<>(500000L, "0.5 mbps");
    public static final ElementValue<Long> BANDWIDTH_1 = new ElementValue<>(1000000L, "1 mbps");
    public static final ElementValue<Long> BANDWIDTH_2 = new ElementValue<>(2000000L, "2 mbps");
    public static final ElementValue<Long> BANDWIDTH_4 = new ElementValue<>(4000000L, "4 mbps");
    public static final ElementValue<Long> BANDWIDTH_8 = new ElementValue<>(8000000L, "8 mbps");
    public static final ElementValue<Long> BANDWIDTH_16 = new ElementValue<>(16000000L, "16 mbps");
    public static final ElementValue<Long> BANDWIDTH_24 = new ElementValue<>(24000000L, "24 mbps");
    public static final ElementValue<Long> BANDWIDTH_32 = new ElementValue<>(32000000L, "32 mbps");
    /**
     * The two audio choices shared by every composite's boolean element.
     */
    public static final ElementValue<Boolean> AUDIO_ON  = new ElementValue<>(true, "On");
    public static final ElementValue<Boolean> AUDIO_OFF  = new ElementValue<>(false, "Off");

    /**
     * Builds the whole tree eagerly, so a new instance already holds all four source classes with
     * nothing further to call.
     */
    public RecordingProfilePolicyDefinition()
    {
        // The COMPOSITE type marks an element whose content is a nested definition set through
        // setElements rather than a scalar value.
        ElementDefinition<ConfigurationDefinition> policy4k = new ElementDefinition<>();
        policy4k.setType(ConfigurationDataType.COMPOSITE);
        policy4k.setFriendlyName("4K/UHD");
        policy4k.setDescription("Settings for 4K/UHD video sources.");
        // Double-brace initialisation: an anonymous ConfigurationDefinition subclass whose
        // instance initialiser runs these put calls. They fill the nested object, not the outer
        // one.
        policy4k.setElements(new ConfigurationDefinition()
        {{
            ElementDefinition<Long> frameSize = new ElementDefinition<>();
            frameSize.setFriendlyName("Maximum recording frame size");
            frameSize.setType(ConfigurationDataType.NUMBER);
            // 4K is the only class offered all four frame sizes, up to the 4K entry.
            frameSize.setValidValues(Arrays.asList(DIMS_SD, DIMS_720P, DIMS_1080P, DIMS_4K));
            put(FRAME_SIZE, frameSize);

            ElementDefinition<Long> frameStep = new ElementDefinition<>();
            frameStep.setFriendlyName("Maximum frame rate");
            frameStep.setType(ConfigurationDataType.NUMBER);
            // This frame-step list is the same in all four composites and runs from the largest
            // step (lowest rate) to step 1.
            frameStep.setValidValues(Arrays.asList(FRAME_STEP_5, FRAME_STEP_4, FRAME_STEP_3, FRAME_STEP_2, FRAME_STEP_1));
            put(FRAME_STEP, frameStep);

            ElementDefinition<Long> iframeInterval = new ElementDefinition<>();
            iframeInterval.setFriendlyName("I frame interval");
            iframeInterval.setDescription("Number of seconds between I frames");
            iframeInterval.setType(ConfigurationDataType.NUMBER);
            iframeInterval.setValidValues(Arrays.asList(I_FRAME_1, I_FRAME_2, I_FRAME_5, I_FRAME_10));
            put(IFRAME_INTERVAL, iframeInterval);

            ElementDefinition<Long> bandwidth = new ElementDefinition<>();
            bandwidth.setFriendlyName("Maximum bandwidth");
            bandwidth.setType(ConfigurationDataType.NUMBER);
            // 4K offers the full bandwidth ladder, all eight values up to 32 mbps.
            bandwidth.setValidValues(Arrays.asList(BANDWIDTH_HALF, BANDWIDTH_1, BANDWIDTH_2, BANDWIDTH_4, BANDWIDTH_8, BANDWIDTH_16, BANDWIDTH_24, BANDWIDTH_32));
            put(BANDWIDTH, bandwidth);

            ElementDefinition<Boolean> audio = new ElementDefinition<>();
            audio.setFriendlyName("Record audio if available");
            audio.setType(ConfigurationDataType.BOOLEAN);
            audio.setValidValues(Arrays.asList(AUDIO_ON, AUDIO_OFF));
            put(RECORD_AUDIO, audio);
        }});
        // Registered under the "4k" key; changing INPUT_4K changes the key callers must use to
        // find this composite.
        put(INPUT_4K, policy4k);

        ElementDefinition<ConfigurationDefinition> policyHd = new ElementDefinition<>();
        policyHd.setType(ConfigurationDataType.COMPOSITE);
        policyHd.setFriendlyName("1080p");
        policyHd.setDescription("Settings for 1080p video sources.");
        policyHd.setElements(new ConfigurationDefinition()
        {{
            ElementDefinition<Long> frameSize = new ElementDefinition<>();
            frameSize.setFriendlyName("Maximum recording frame size");
            frameSize.setType(ConfigurationDataType.NUMBER);
            // 1080p sources are not offered the 4K frame size.
            frameSize.setValidValues(Arrays.asList(DIMS_SD, DIMS_720P, DIMS_1080P));
            put(FRAME_SIZE, frameSize);

            ElementDefinition<Long> frameStep = new ElementDefinition<>();
            frameStep.setFriendlyName("Maximum frame rate");
            frameStep.setType(ConfigurationDataType.NUMBER);
            frameStep.setValidValues(Arrays.asList(FRAME_STEP_5, FRAME_STEP_4, FRAME_STEP_3, FRAME_STEP_2, FRAME_STEP_1));
            put(FRAME_STEP, frameStep);

            ElementDefinition<Long> iframeInterval = new ElementDefinition<>();
            iframeInterval.setFriendlyName("I frame interval");
            iframeInterval.setDescription("Number of seconds between I frames");
            iframeInterval.setType(ConfigurationDataType.NUMBER);
            iframeInterval.setValidValues(Arrays.asList(I_FRAME_1, I_FRAME_2, I_FRAME_5, I_FRAME_10));
            put(IFRAME_INTERVAL, iframeInterval);

            ElementDefinition<Long> bandwidth = new ElementDefinition<>();
            bandwidth.setFriendlyName("Maximum bandwidth");
            bandwidth.setType(ConfigurationDataType.NUMBER);
            // 1080p bandwidth stops at 8 mbps, five of the eight ladder values.
            bandwidth.setValidValues(Arrays.asList(BANDWIDTH_HALF, BANDWIDTH_1, BANDWIDTH_2, BANDWIDTH_4, BANDWIDTH_8));
            put(BANDWIDTH, bandwidth);

            ElementDefinition<Boolean> audio = new ElementDefinition<>();
            audio.setFriendlyName("Record audio if available");
            audio.setType(ConfigurationDataType.BOOLEAN);
            audio.setValidValues(Arrays.asList(AUDIO_ON, AUDIO_OFF));
            put(RECORD_AUDIO, audio);
        }});
        // Stored under INPUT_1080P, although its local name says Hd.
        put(INPUT_1080P, policyHd);


        ElementDefinition<ConfigurationDefinition> policy720p = new ElementDefinition<>();
        policy720p.setType(ConfigurationDataType.COMPOSITE);
        policy720p.setFriendlyName("720p");
        policy720p.setDescription("Settings for 720p video sources.");
        policy720p.setElements(new ConfigurationDefinition()
        {{
            ElementDefinition<Long> frameSize = new ElementDefinition<>();
            frameSize.setFriendlyName("Maximum recording frame size");
            frameSize.setType(ConfigurationDataType.NUMBER);
            // 720p sources may record only at SD or 720p frame size.
            frameSize.setValidValues(Arrays.asList(DIMS_SD, DIMS_720P));
            put(FRAME_SIZE, frameSize);

            ElementDefinition<Long> frameStep = new ElementDefinition<>();
            frameStep.setFriendlyName("Maximum frame rate");
            frameStep.setType(ConfigurationDataType.NUMBER);
            frameStep.setValidValues(Arrays.asList(FRAME_STEP_5, FRAME_STEP_4, FRAME_STEP_3, FRAME_STEP_2, FRAME_STEP_1));
            put(FRAME_STEP, frameStep);

            ElementDefinition<Long> iframeInterval = new ElementDefinition<>();
            iframeInterval.setFriendlyName("I frame interval");
            iframeInterval.setDescription("Number of seconds between I frames");
            iframeInterval.setType(ConfigurationDataType.NUMBER);
            iframeInterval.setValidValues(Arrays.asList(I_FRAME_1, I_FRAME_2, I_FRAME_5, I_FRAME_10));
            put(IFRAME_INTERVAL, iframeInterval);

            ElementDefinition<Long> bandwidth = new ElementDefinition<>();
            bandwidth.setFriendlyName("Maximum bandwidth");
            bandwidth.setType(ConfigurationDataType.NUMBER);
            // 720p bandwidth stops at 4 mbps.
            bandwidth.setValidValues(Arrays.asList(BANDWIDTH_HALF, BANDWIDTH_1, BANDWIDTH_2, BANDWIDTH_4));
            put(BANDWIDTH, bandwidth);

            ElementDefinition<Boolean> audio = new ElementDefinition<>();
            audio.setFriendlyName("Record audio if available");
            audio.setType(ConfigurationDataType.BOOLEAN);
            audio.setValidValues(Arrays.asList(AUDIO_ON, AUDIO_OFF));
            put(RECORD_AUDIO, audio);
        }});

        // Registered under the "720p" key.
        put(INPUT_720P, policy720p);

        ElementDefinition<ConfigurationDefinition> policySd = new ElementDefinition<>();
        policySd.setType(ConfigurationDataType.COMPOSITE);
        policySd.setFriendlyName("SD");
        policySd.setDescription("Settings for standard definition video sources.");
        policySd.setElements(new ConfigurationDefinition()
        {{
            ElementDefinition<Long> frameSize = new ElementDefinition<>();
            frameSize.setFriendlyName("Maximum recording frame size");
            frameSize.setType(ConfigurationDataType.NUMBER);
            // SD gets a one-element list, so SD is its only frame-size choice.
            frameSize.setValidValues(Collections.singletonList(DIMS_SD));
            put(FRAME_SIZE, frameSize);

            ElementDefinition<Long> frameStep = new ElementDefinition<>();
            frameStep.setFriendlyName("Maximum frame rate");
            frameStep.setType(ConfigurationDataType.NUMBER);
            frameStep.setValidValues(Arrays.asList(FRAME_STEP_5, FRAME_STEP_4, FRAME_STEP_3, FRAME_STEP_2, FRAME_STEP_1));
            put(FRAME_STEP, frameStep);

            ElementDefinition<Long> iframeInterval = new ElementDefinition<>();
            iframeInterval.setFriendlyName("I frame interval");
            iframeInterval.setDescription("Number of seconds between I frames");
            iframeInterval.setType(ConfigurationDataType.NUMBER);
            iframeInterval.setValidValues(Arrays.asList(I_FRAME_1, I_FRAME_2, I_FRAME_5, I_FRAME_10));
            put(IFRAME_INTERVAL, iframeInterval);

            ElementDefinition<Long> bandwidth = new ElementDefinition<>();
            bandwidth.setFriendlyName("Maximum bandwidth");
            bandwidth.setType(ConfigurationDataType.NUMBER);
            // SD bandwidth stops at 2 mbps, the narrowest cap of the four classes.
            bandwidth.setValidValues(Arrays.asList(BANDWIDTH_HALF, BANDWIDTH_1, BANDWIDTH_2));
            put(BANDWIDTH, bandwidth);

            ElementDefinition<Boolean> audio = new ElementDefinition<>();
            audio.setFriendlyName("Record audio if available");
            audio.setType(ConfigurationDataType.BOOLEAN);
            audio.setValidValues(Arrays.asList(AUDIO_ON, AUDIO_OFF));
            put(RECORD_AUDIO, audio);
        }});
        // Registered under the "sd" key, the last of the four composites.
        put(INPUT_SD, policySd);
    }
}
