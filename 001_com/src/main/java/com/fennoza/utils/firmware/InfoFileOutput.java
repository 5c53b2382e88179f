/*
 * Builds a release-information XML document in memory and writes it to a file, with a detached
 * signature embedded just before the root's closing tag. The write method opens the root element,
 * emits the current release and then any older releases through printDetails, and has the helpers
 * append lines to one shared StringBuilder. A single AtomicInteger holds the nesting depth:
 * openSection increments it, closeSection decrements it, and println indents by it. Every
 * openSection therefore needs a matching closeSection, or the indentation and the signed text go
 * wrong.
 */
package com.fennoza.utils.firmware;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class InfoFileOutput {

    /**
     * The sign function receives the full document text as it would look once closed. The string
     * it returns is inserted verbatim, unindented and unescaped, followed by a newline. A null
     * older_details writes only the current release.
     */
    public static void write(String filename, FirmwareDetails details, List<FirmwareDetails> older_details, boolean include_sha256, Function<String, String> sign) throws Exception
    {
        StringBuilder XML = new StringBuilder();
        AtomicInteger tabLevel = new AtomicInteger(0);

        println(XML,tabLevel, InfoXMLTags.HEADER);
        openSection(XML,tabLevel, InfoXMLTags.DETAILS, "version='"+InfoXMLTags.CURRENT_VERSION+"'");
        printDetails(XML, tabLevel, true, details, include_sha256);
        if(older_details != null) {
            for (FirmwareDetails info : older_details) {
                printDetails(XML, tabLevel, false, info, include_sha256);
            }
        }

        // the signature covers the document as it would look closed, without the signature itself
        StringBuilder toSign = new StringBuilder(XML.toString());
        closeSection(toSign, new AtomicInteger(tabLevel.intValue()), InfoXMLTags.DETAILS);
        // The signed text already ends with the closing tag, so the signature line sits between
        // the body and that tag. It is not part of the bytes it covers.
        XML.append(sign.apply(toSign.toString())).append("\n");

        closeSection(XML, tabLevel, InfoXMLTags.DETAILS);
        BufferedWriter output = new BufferedWriter(new FileWriter(filename));
        //  Do the actual write here
        output.write(XML.toString());
        output.close();
    }

    /**
     * current picks release or old_release as the wrapper element. Tags are emitted in a fixed
     * order; null strings and NOT_SET ints are dropped by the printTag overloads.
     */
    private static void printDetails(StringBuilder buffer, AtomicInteger tabLevel, boolean current, FirmwareDetails info, boolean include_sha256) throws Exception {
        openSection(buffer, tabLevel, current ? InfoXMLTags.RELEASE : InfoXMLTags.OLD_RELEASE);

        printTag(buffer, tabLevel, InfoXMLTags.FIRMWARE_RELEASE, info.getFirmwareRelease());
        printTag(buffer, tabLevel, InfoXMLTags.SOFTWARE_VERSION, info.getSoftwareVersion());
        printTag(buffer, tabLevel, InfoXMLTags.FIRMWARE_KIND, info.getFirmwareKind());
        // The two firmware checks are independent, so one release can carry both groups. The first
        // group uses the fixed name firmware.bin and plain tag names.
        if(info.isJuraFirmware()) {
            printTag(buffer, tabLevel, InfoXMLTags.FIRMWARE_MD5, info.getFirmwareMD5("firmware.bin"));
            if(include_sha256) {
                printTag(buffer, tabLevel, InfoXMLTags.FIRMWARE_SHA256, info.getFirmwareSHA256("firmware.bin"));
            }
            printTag(buffer, tabLevel, InfoXMLTags.FIRMWARE_SIZE, info.getFirmwareSize("firmware.bin"));
        }
        if(info.isSkyeFirmware()) {
            // Tag names are built from each file name, e.g. "ctrl_kernel.bin" yields
            // ctrl_kernel.bin_md5, ctrl_kernel.bin_sha256 (when requested) and
            // ctrl_kernel.bin_size.
            for(String file: info.getFileList()) {
                printTag(buffer, tabLevel, file + "_md5", info.getFirmwareMD5(file));
                if(include_sha256) {
                    printTag(buffer, tabLevel, file + "_sha256", info.getFirmwareSHA256(file));
                }
                printTag(buffer, tabLevel, file + "_size", info.getFirmwareSize(file));
            }
        }

        List<SupportedHardware> supportedHardware = info.getSupportedHardware();
        // Only null skips this section, so an empty list still writes an empty supported_hardware
        // element. Features and bug fixes, below, are also skipped when empty.
        if(supportedHardware != null) {
            openSection(buffer, tabLevel, InfoXMLTags.SUPPORTED_HARDWARE);
            for(SupportedHardware hw: supportedHardware) {
                openSection(buffer, tabLevel, InfoXMLTags.PRODUCT);
                printTag(buffer, tabLevel, InfoXMLTags.MODEL, hw.getModel());
                printTag(buffer, tabLevel, InfoXMLTags.MINIMUM_VERSION, hw.getMinimumVersion());
                printTag(buffer, tabLevel, InfoXMLTags.NAME, hw.getProduct());
                closeSection(buffer, tabLevel, InfoXMLTags.PRODUCT);
            }
            closeSection(buffer, tabLevel,InfoXMLTags.SUPPORTED_HARDWARE);
        }

        printTag(buffer, tabLevel, InfoXMLTags.RELEASE_DATE, info.getReleaseDate());
        printTag(buffer, tabLevel, InfoXMLTags.BUILD, info.getBuild());
        // no_crypto is always written, as the literal "true" or "false".
        printTag(buffer, tabLevel, InfoXMLTags.NO_CRYPTO, info.isNoCrypto() ? "true" : "false");


        List<String> new_features = info.getNewFeatures();
        if(new_features != null && !new_features.isEmpty()) {
            openSection(buffer, tabLevel, InfoXMLTags.FEATURES);
            for (String s : new_features) {
                printTag(buffer, tabLevel, InfoXMLTags.FEATURE, s);
            }
            closeSection(buffer, tabLevel, InfoXMLTags.FEATURES);
        }

        List<String> bug_fixes = info.getBugFixes();
        if(bug_fixes != null && !bug_fixes.isEmpty()) {
            openSection(buffer, tabLevel, InfoXMLTags.BUG_FIXES);
            for (String s : bug_fixes) {
                printTag(buffer, tabLevel, InfoXMLTags.BUG_FIX, s);
            }
            closeSection(buffer, tabLevel, InfoXMLTags.BUG_FIXES);
        }

        closeSection(buffer, tabLevel, current ? InfoXMLTags.RELEASE : InfoXMLTags.OLD_RELEASE);
    }

    /**
     * NOT_SET (-200) marks an absent int and writes nothing; any other value is written in
     * decimal, e.g. 42 becomes "42".
     */
    protected static void printTag(StringBuilder buffer, AtomicInteger tabLevel, String tag, int value) throws Exception {
        if(value == InfoXMLTags.NOT_SET)
            return;
        printTag(buffer, tabLevel, tag, Integer.toString(value));

    }

    /**
     * Each value becomes one self-closing element, e.g. tag build with value a<b gives <build
     * value="a&lt;b"/>.
     */
    protected static void printTag(StringBuilder buffer, AtomicInteger tabLevel, String tag, String value) throws Exception {
        if(value == null)
            return;
        String line = "<" + tag + " " + InfoXMLTags.VALUE + "=\"" + escapeAttr(value) + "\"/>";
        println(buffer, tabLevel, line);
    }

    private static String escapeAttr(String value) {
        // & is replaced first so the entities produced by the later replacements are not escaped a
        // second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    protected static void openSection(StringBuilder buffer, AtomicInteger tabLevel, String tag) throws Exception {
        String line = "<" + tag + ">";
        println(buffer, tabLevel, line);
        tabLevel.incrementAndGet();
    }
    /**
     * extra is inserted raw; write uses it for the root's version attribute.
     */
    protected static void openSection(StringBuilder buffer, AtomicInteger tabLevel, String tag, String extra) throws Exception {
        String line = "<" + tag + " " + extra + ">";
        println(buffer, tabLevel, line);
        tabLevel.incrementAndGet();
    }

    protected static void closeSection(StringBuilder buffer, AtomicInteger tabLevel, String tag) throws Exception {
        // The depth is decremented before printing so the closing tag lines up with its opening
        // tag.
        tabLevel.decrementAndGet();
        String line = "</" + tag + ">";
        println(buffer, tabLevel, line);
    }

    protected static void println(StringBuilder buffer, AtomicInteger tabLevel, String line) throws Exception {
        // do the tabs at the beginning
        for(int i=0; i<tabLevel.get(); i++)
            buffer.append(InfoXMLTags.TAB);
        buffer.append(line).append("\n");
    }
}
