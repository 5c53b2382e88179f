/*
 * String constants for the element and attribute names, indentation and header that InfoFileOutput
 * emits, plus the int sentinel for absent values.
 */
package com.fennoza.utils.firmware;

@SuppressWarnings({"CanBeFinal", "WeakerAccess"})
public class InfoXMLTags {
    // Written as the version attribute of the root releases element.
    public static final String CURRENT_VERSION = "1.0";
    // Two spaces per nesting level; println repeats this once for each level of depth.
    public static final String TAB = "  ";
    public static final String HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>";

    // tag & values
    public static final String VALUE = "value";

    // detail tags
    public static final String DETAILS = "releases";
    // The writer uses release for the current entry and old_release for each older one.
    public static final String RELEASE = "release";
    public static final String OLD_RELEASE = "old_release";
    public static final String SOFTWARE_VERSION = "version";
    public static final String FIRMWARE_RELEASE = "firmware_release";
    public static final String FIRMWARE_KIND = "kind";
    public static final String FIRMWARE_MD5 = "md5";
    public static final String FIRMWARE_SHA256 = "sha256";
    public static final String FIRMWARE_SIZE = "size";
    // These names equal what the writer builds from a file name plus the _md5 or _size suffix,
    // e.g. ctrl_kernel.bin plus _md5.
    public static final String SKYE_CTRL_KERNEL_MD5 = "ctrl_kernel.bin_md5";
    public static final String SKYE_CTRL_ROOTFS_MD5 = "ctrl_rootfs.bin_md5";
    public static final String SKYE_DVR_KERNEL_MD5 = "dvr_kernel.bin_md5";
    public static final String SKYE_DVR_ROOTFS_MD5 = "dvr_rootfs.bin_md5";
    public static final String SKYE_CTRL_KERNEL_SIZE = "ctrl_kernel.bin_size";
    public static final String SKYE_CTRL_ROOTFS_SIZE = "ctrl_rootfs.bin_size";
    public static final String SKYE_DVR_KERNEL_SIZE = "dvr_kernel.bin_size";
    public static final String SKYE_DVR_ROOTFS_SIZE = "dvr_rootfs.bin_size";

    public static final String RELEASE_DATE = "release_date";
    public static final String NO_CRYPTO = "no_crypto";

    // Features tags
    public static final String FEATURES = "features";
    public static final String FEATURE = "feature";

    // Bug fix tags
    public static final String BUG_FIXES = "bug_fixes";
    public static final String BUG_FIX = "bug_fix";

    // Supported hardware tags
    public static final String SUPPORTED_HARDWARE = "supported_hardware";
    public static final String PRODUCT = "product";
    public static final String MODEL = "model";
    public static final String NAME = "name";
    public static final String PLATFORM = "platform";
    public static final String MINIMUM_VERSION = "minimum_version";

    // build of the firmware
    public static final String BUILD = "build";

    // Any int tag whose value equals this is left out of the output by the int printTag overload.
    public static final int NOT_SET = -200;
}
