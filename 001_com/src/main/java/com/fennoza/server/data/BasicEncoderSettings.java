package com.fennoza.server.data;

/**
 * Class containing constants for keys of full encoder settings.
 */
public class BasicEncoderSettings {

    /**
     * The version of the software contained within the encoder e.g. x.y.z.p.r etc
     */
    public static final String ENCODER_VERSION="EncoderVersion";
    /**
     * The encoder's role
     */
    public static final String CODEC_ROLE="CodecRole";

    /**
     * required licence settings
     ********************************/
    /**
     * required licence class
     */
    public static final String REQUIRED_LICENCE_CLASS="RequiredLicenceClass";
    /**
     * required licence level
     */
    public static final String REQUIRED_LICENCE_LEVEL="RequiredLicenceLevel";
    /**
     * required licence count
     */
    public static final String REQUIRED_LICENCE_COUNT="RequiredLicenceCount";
    /**
     * required licence extensions
     */
    public static final String REQUIRED_LICENCE_EXTENSIONS="RequiredLicenceExtensions";
    /**
     * expected licence class
     */
    public static final String EXPECTED_LICENCE_CLASS="ExpectedLicenceClass";

    /**
     * supported_extensions
     */
    public static final String SUPPORTED_EXTENSION_TYPES = "supported_extensions";

}
