/*
 * Stores firmware package files in a local "firmware" directory and keeps a cache of their
 * descriptions keyed by file name, which the constructor fills by scanning that directory. Every
 * read (files, chunks, MD5s, file lists, change logs) goes through getFirmwarePackage. It opens
 * the file locally when the cached entry names this server as storage node or there is no entry.
 * Otherwise it builds a RemoteFirmwarePackage aimed at the storing cluster server's REST URL,
 * trusting that server's certificate. Uploads are written to a temp file, checked by opening them,
 * then moved into the directory and cached. Removal deletes the file locally or sends an
 * authenticated DELETE to the storing node.
 */
package com.fennoza.server.firmware;

import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.cluster.ServerInfo;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.controller.ControllerInterface;
import com.fennoza.server.webservices.rest.SSLUtils;
import com.fennoza.server.webservices.rest.util.SelfSignedSSLClient;
import com.fennoza.utils.firmware.FirmwareDetails;
import com.fennoza.utils.firmware.FirmwarePackage;
import com.fennoza.utils.firmware.InfoFileInput;
import com.fennoza.utils.firmware.JuraFirmwarePackage;
import com.fennoza.utils.firmware.StandardFirmwarePackage;
import com.fennoza.utils.firmware.SupportedHardware;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.cache.Cache;
import javax.net.ssl.TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.slf4j.Logger;

public class FirmwareRepoImpl implements FirmwareRepo {

    /**
     * Relative path, so it resolves against the process working directory, both when listing and
     * when opening packages.
     */
    private static final String FIRMWARE_DIRECTORY = "firmware";
    /**
     * Used as both the connect and read timeout, in milliseconds, for the Jersey client in
     * removeFirmwareRemote.
     */
    private static final int REST_CONNECT_TIMEOUT = 5000;
    /**
     * 200 * 1024 * 1024 = 209,715,200 bytes, which still fits in int arithmetic before widening to
     * long; spaceAvailable needs strictly more than this.
     */
    private static final long FIRMWARE_MIN_DISK = 200 * 1024 * 1024;
    private static final Logger logger = Slf4jLoggerManager.getSystemLogger();

    /**
     * Keyed by firmware file name; each value records which cluster node holds the file, which
     * decides the local or remote path in getFirmwarePackage.
     */
    private final Cache<String, StoredFirmwareDescription> firmwareCache;
    private final ControllerInterface controller;
    private final ClusterServer clusterServer;

    /**
     * Fallback hardware lists, returned by getSupportedEncoders only when a package declares no
     * supported hardware of its own; the choice depends on the firmware kind and release name.
     */
    private static SupportedHardware[] WINDOWS_IP_SERIES = {
            new SupportedHardware("WindowsEncoder","IP100" ),
            new SupportedHardware("WindowsEncoder","HD-IP150" ),
            new SupportedHardware("WindowsEncoder","IP350" ),
            new SupportedHardware("WindowsEncoder","HD-IP250" ),
            new SupportedHardware("WindowsEncoder","HD-IP450" )
    };
    private static SupportedHardware[] JURA = {
            new SupportedHardware("C200","C200" ),
            new SupportedHardware("C300","C300" ),
            new SupportedHardware("C310","C310" ),
            new SupportedHardware("I200","I200" ),
            new SupportedHardware("I300","I300" ),
            new SupportedHardware("M350","M350" ),
            new SupportedHardware("OXNA","SD-R500" ),
            new SupportedHardware("R300","R300" ),
            new SupportedHardware("S400","S400" ),
            new SupportedHardware("R400","R400" )
    };

    private static SupportedHardware[] SKYE = {
            new SupportedHardware("HDS600","HD-S600" ),
            new SupportedHardware("HDR700","HD-R700" ),
            new SupportedHardware("MINICAM","SD-Q600")
    };


    /**
     * The fields are assigned before primeCache runs, because the scan goes through
     * updateFirmwareCache, which needs the cache and clusterServer; building the object therefore
     * creates and reads the firmware directory.
     */
    public FirmwareRepoImpl(Cache<String, StoredFirmwareDescription> firmwareCache,
                            ControllerInterface controller, ClusterServer clusterServer) {
        this.firmwareCache = firmwareCache;
        this.controller = controller;
        this.clusterServer = clusterServer;
        primeCache();
    }

    /**
     * Caches every regular file ending in ".firmware". A JSONException from one file is swallowed
     * so the rest are still cached, while any other runtime exception aborts construction.
     */
    private void primeCache() {
        File directory;
        try {
            String path = getFirmwareDirectory().getCanonicalPath();
            directory = new File(path);
        } catch (IOException e) {
            throw new RuntimeException("Firmware dir does not exist or cannot be created!", e);
        }
        // None of these files has a cache entry yet, so updateFirmwareCache opens each one through
        // the local branch of getFirmwarePackage.
        Arrays.asList(directory.listFiles()).stream().filter(f -> {
                    if (f.isFile() && f.getName().endsWith(".firmware")) return true;
                    return false;
                }
        ).forEach(f -> {
            try {
                updateFirmwareCache(f.getName());
            } catch (JSONException e) {
                // Unreadable firmware files are skipped
            }
        });
    }

    /**
     * @return the stored descriptions of all cached firmware files
     */
    @Override
    public List<StoredFirmwareDescription> getFirmwareDescriptions() {
        // Copies the values into a new list, so callers can change it without touching the cache;
        // the order follows the cache's iteration order.
        List<StoredFirmwareDescription> result = new ArrayList<>();
        firmwareCache.forEach(stringStoredFirmwareDescriptionEntry -> result.add(stringStoredFirmwareDescriptionEntry.getValue()));
        return result;
    }

    @Override
    public byte[] getFileFromFirmware(String firmwareFileName, String fileName) {
        // Null when the package cannot be obtained, local or remote; otherwise whatever getFile
        // returns. The package is closed right after this single read.
        byte[] result = null;
        FirmwarePackage firmwarePackage;

        if ((firmwarePackage = getFirmwarePackage(firmwareFileName)) != null) {
            result = firmwarePackage.getFile(fileName);
            firmwarePackage.close();
        }
        return result;
    }

    @Override
    public byte[] getChunkFromFirmware(String firmwareFileName, String fileName, int chunkNumber, int chunkSize, int numChunks) {
        byte[] result = null;
        FirmwarePackage firmwarePackage;

        if ((firmwarePackage = getFirmwarePackage(
                firmwareFileName)) != null)
        {
            // Chunk number, size and count are passed through unchanged, so their ranges are
            // whatever the package implementation accepts.
            result = firmwarePackage.getFirmwareChunk(chunkNumber, chunkSize, fileName, numChunks);
            firmwarePackage.close();
        }
        return result;
    }

    @Override
    public String getMd5FromFirmware(String firmwareFileName, String md5FileName) {
        String result = null;
        FirmwarePackage firmwarePackage;

        if ((firmwarePackage = getFirmwarePackage
                (firmwareFileName)) != null) {
            result = firmwarePackage.getFirmwareMD5(md5FileName);
            firmwarePackage.close();
        }
        return result;
    }

    @Override
    public Set<String> getFileListFromFirmware(String firmwareFileName) {
        Set<String> result = null;
        FirmwarePackage firmwarePackage;

        if ((firmwarePackage = getFirmwarePackage
                (firmwareFileName)) != null) {result = firmwarePackage.getFileList();
                logger.info("getFileListFromFirmware **** size = : {}" , result.size());
                firmwarePackage.close();
        }
        return result;
    }

    /**
     * @return Optional indicating Error string, or empty if no problem occurred
     */
    @SneakyThrows
    @Override
    public Optional<String> writeFirmware(InputStream in, String firmwareFileName) throws IOException, FileNotFoundException {

        // Creates the directory if it is missing, so an upload works on a fresh install.
        File directory = getFirmwareDirectory();
        File file = new File(directory, firmwareFileName);
        // Canonical comparison rejects names that escape the directory, such as "../x", or that
        // resolve to the directory itself, returning the same error key as an unreadable package.
        if (!isInsideDirectory(directory, file)) {
            return Optional.of("invalid_firmware_file");
        }

        // The upload goes to the default temp directory first, so a bad upload never overwrites an
        // existing package of the same name.
        File tempFile = File.createTempFile("edgevis-firmware-", "tmp");
        FileOutputStream out = new FileOutputStream(tempFile);
        IOUtils.copy(in, out);
        out.close();

        // Check that this firmware opens
        FirmwarePackage fp = buildFirmwarePackage(tempFile);
        // Both checks must pass: the container must open and Firmware must parse it. On failure
        // the temp file is deleted and the firmware directory is left unchanged.
        Firmware firmware = new Firmware();
        if (!fp.open(tempFile) || !firmware.openFirmware(fp)) {
            tempFile.delete();
            return Optional.of("invalid_firmware_file");
        }

        // The old file is removed first because FileUtils.moveFile refuses an existing
        // destination; deleteQuietly tolerates there being no old file.
        FileUtils.deleteQuietly(file);
        FileUtils.moveFile(tempFile, file);

        // Re-reads the stored file and overwrites any previous entry, recording this server's UUID
        // as the storage node.
        updateFirmwareCache(firmwareFileName);
        return Optional.empty();
    }

    @Override
    public boolean firmwarePresent(String firmwareFileName) {
        // Plain cache lookup, with none of the null or empty name check that exists performs.
        return firmwareCache.containsKey(firmwareFileName);
    }

    @Override
    public FirmwarePackage getFirmwarePackage(String firmwareFileName) {
        FirmwarePackage fp = null;
        // A missing cache entry is treated as local. This is what lets primeCache and
        // updateFirmwareCache open files that have not been cached yet.
        StoredFirmwareDescription storedFirmwareDescription = firmwareCache.get(firmwareFileName);

        if (storedFirmwareDescription == null || isLocal(storedFirmwareDescription)) {
            // Local

            File file = new File(FIRMWARE_DIRECTORY, firmwareFileName);
            try {
                // Guards against names that resolve outside the directory; a canonicalisation
                // failure is also treated as "not available" and returns null.
                if (!isInsideDirectory(new File(FIRMWARE_DIRECTORY), file)) return null;
            } catch (IOException e) {
                return null;
            }

            fp = buildFirmwarePackage(file);

            if (fp == null) return null;
            // The package type is picked from the file's first bytes, then it must open; either
            // failure gives null rather than an exception.
            if (!fp.open(file)) return null;
        } else {
            // Remote
            try {

                // Looks up the node that stores the file. If that node, its URL or its Web API
                // certificate is unknown, fp stays null and null is returned.
                Optional<ServerInfo> server = clusterServer.getServer(storedFirmwareDescription.getStorageNode());
                Optional<String> serverUrl = server.map(this::getServerRestUrl);
                Optional<X509Certificate> certificate = server.flatMap(clusterServer::getWebAPICertificate);

                if (serverUrl.isPresent() && certificate.isPresent()) {
                    // The client trusts the storing server's certificate as given by the cluster,
                    // so self-signed node certificates are accepted.
                    TrustManager[] trustManagers = SSLUtils.buildTrustManagers(certificate.get());
                    Client client = SelfSignedSSLClient.getSSLClient(trustManagers);
                    // The remote package is built without being opened here; it receives the REST
                    // base target, the stored file name and the controller.
                    fp = new RemoteFirmwarePackage(
                            client.target(serverUrl.get()),
                            storedFirmwareDescription.getFilename(),
                            controller);
                }
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to load remote firmware file.", e);
                return null;
            }
        }

        return fp;
    }

    @NotNull
    private FirmwarePackage buildFirmwarePackage(File file) {
        FirmwarePackage fp;
        byte[] initialBytes = readInitialBytes(file);
        if (initialBytes[0] == 'P' && initialBytes[1] == 'K') {
            fp = new JuraFirmwarePackage();
        } else {
            fp = new StandardFirmwarePackage();
        }
        return fp;
    }

    @Override
    public boolean exists(String firmwareFileName) {

        // Null or empty names return false before reaching the cache lookup.
        if (firmwareFileName == null || firmwareFileName.isEmpty()) {
            return false;
        }
        return firmwareCache.containsKey(firmwareFileName);
    }

    @Override
    public String getFirmwareChanges(String firmwareFileName, String oldfirmwareFileName, String oldfirmwareVersion) {

        String result = null;
        // Parsed before any package is opened, so a non-numeric part throws NumberFormatException
        // and a null string throws NullPointerException here.
        int oldFirmwareVersionInt = getVersionFromString(oldfirmwareVersion);
        FirmwarePackage firmwarePackage;
        if ((firmwarePackage = getFirmwarePackage(firmwareFileName)) != null) {
            FirmwareDetails firmwareDetails = getFirmwareDetails(firmwarePackage);
            List<FirmwareDetails> previousFirmwareDetails = getPreviousFirmwareDetails(firmwarePackage);

            // Both the current details and the info.xml release history are needed; if either is
            // missing the result stays null, though the package is still closed.
            if (firmwareDetails != null && previousFirmwareDetails != null) {

                result = generateChangeLogString(oldfirmwareFileName,
                        oldFirmwareVersionInt, firmwareDetails, previousFirmwareDetails);
            }
            firmwarePackage.close();
        }
        return result;
    }

    @Override
    public boolean removeFirmwareFile(String firmwareFileName) {
        // Only files with a cache entry can be removed; a file on disk with no entry gives false.
        StoredFirmwareDescription storedFirmwareDescription = firmwareCache.get(firmwareFileName);

        String path = null;
        try {
            path = getFirmwareDirectory().getCanonicalPath();
        } catch (IOException e) {
            throw new RuntimeException("Firmware dir does not exist or cannot be created!", e);
        }

        if (storedFirmwareDescription != null) {
            if (isLocal(storedFirmwareDescription)) {
                // The file is resolved against the canonical directory path, then checked again
                // for escaping before deletion.
                Path p = Paths.get(path + File.separator + firmwareFileName);

                try {
                    if (!isInsideDirectory(new File(path), p.toFile())) {
                        return false;
                    }
                    // The cache entry is removed only after the delete succeeds, so a failed
                    // delete leaves the file listed.
                    Files.delete(p);
                    //remove from firmware cache
                    firmwareCache.remove(firmwareFileName);
                    return true;
                } catch (NoSuchFileException x) {
                    logger.info("Cannot delete firmware file: {} No such file or directory", p, x);
                    return false;
                } catch (IOException x) {
                    logger.info("Cannot delete firmware file: {} Possibly permissions or file locking problem or file in use", p, x);
                    return false;
                }
            } else {
                // Remote files are deleted through the storing node's REST API, and the result
                // follows that call.
                return removeFirmwareRemote(storedFirmwareDescription);
            }
        }
        return false;
    }

    @Override
    public boolean spaceAvailable() {
        long size = 0;
        boolean result = false;
        try {
            File file = new File(".");
            // Measures the partition holding the working directory, which is where the relative
            // firmware directory lives. For example, 150 MiB usable gives false.
            size = file.getUsableSpace();
            if(size > FIRMWARE_MIN_DISK)
                result = true;
        } catch (SecurityException e) {
            // A SecurityException leaves result false, so a check that cannot run reports no
            // space.
            e.printStackTrace();
        }
        return result;
    }

    private boolean removeFirmwareRemote(StoredFirmwareDescription storedFirmwareDescription) {
        try {
            Optional<ServerInfo> server = clusterServer.getServer(storedFirmwareDescription.getStorageNode());
            Optional<String> serverUrl = server.map(this::getServerRestUrl);
            Optional<X509Certificate> certificate = server.flatMap(clusterServer::getWebAPICertificate);

            if (serverUrl.isPresent() && certificate.isPresent()) {
                TrustManager[] trustManagers = SSLUtils.buildTrustManagers(certificate.get());
                Client client = SelfSignedSSLClient.getSSLClient(trustManagers);

                javax.ws.rs.client.WebTarget webTarget = client.target(serverUrl.get()).path("/server/firmware/" + storedFirmwareDescription.getFilename());

                // Timeouts are set on this target only, not on the shared client configuration.
                webTarget.property("jersey.config.client.connectTimeout", REST_CONNECT_TIMEOUT);
                webTarget.property("jersey.config.client.readTimeout", REST_CONNECT_TIMEOUT);

                Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE).header("Authorization", "Bearer " + controller.getSystemJWT());

                Response response = invocationBuilder.delete();

                boolean result = response.getStatus() == Response.Status.OK.getStatusCode();

                // Closing the response releases its connection; the status has already been read
                // into result.
                response.close();

                return result;
            } else {
                return false;
            }

        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().warn("Exception thrown while removing remote firmware upgrade.",e);
            return false;
        }
    }

    /**
     * Builds an HTML change log. The heading is chosen by comparing integer versions: equal means
     * reapply, lower means downgrade, otherwise upgrade. Example: old "1.2.3" becomes 10203; a
     * current version of 10105 gives "Downgrade encoder to …".
     */
    public static String generateChangeLogString(String oldFirmwareFileName, int oldFirmwareVersion,
                                                 FirmwareDetails firmwareDetails, List<FirmwareDetails> previousFirmwareDetails) {
        String result;

        // Get the software versions

        int currFirmwareVer = firmwareDetails.getSoftwareVersion();
        boolean isDowngrade = currFirmwareVer < oldFirmwareVersion;
        boolean isReapply = currFirmwareVer==oldFirmwareVersion;

        if(isReapply) {
            // Reapply names the old file and old version, while the other headings name the
            // current release and its version.
            result = "<h3><b>Reapply " + oldFirmwareFileName + " ("+printVersionString(oldFirmwareVersion)+") to the encoder</b></h3><p>";
        }else if(isDowngrade){
            result = "<h3><b>Downgrade encoder to " + firmwareDetails.getFirmwareRelease()+ " ("+printVersionString(currFirmwareVer)+")</b></h3><p>";
        }else {
            result = "<h3><b>Upgrade encoder to " + firmwareDetails.getFirmwareRelease()+ " ("+printVersionString(currFirmwareVer)+")</b></h3><p>";
        }

        result+="<p><hr>";

        //Add the changelog of the current firmware file
        result+= createOlderFirmwareDetails(firmwareDetails, true);

        // Collects only earlier releases strictly newer than the version being replaced. With old
        // version 10203, a release at 10203 is skipped and one at 10204 is included.
        String older = "";
        if (previousFirmwareDetails != null && !previousFirmwareDetails.isEmpty()) {
            //Add changes for each firmware since the older version up till the current firmware
            for (FirmwareDetails f : previousFirmwareDetails) {
                if (f.getSoftwareVersion() > oldFirmwareVersion) {
                    String details = createOlderFirmwareDetails(f, false);
                    if (details != null) older += details;
                }
            }
        }
        // The extra section appears only when at least one included release produced text; a
        // release with no features or fixes adds an empty string.
        if (older.length() > 0) {
            result += "<hr>As you are upgrading straight from " + oldFirmwareFileName + " to " + firmwareDetails.getFirmwareRelease()+
                    " you also get the following firmware features from previous releases:<p>";
            result += older;
        }

        return result;
    }

    /**
     * Reverses the integer encoding: 10203 gives 1, (10203 % 10000) / 100 = 2 and 10203 % 100 = 3,
     * printed as "1.2.3". The encoding holds only for minor and build parts from 0 to 99.
     */
    private static String printVersionString(int versionInt){
        String result="";
        int majorVersion = versionInt / 10000;
        int minorVersion = (versionInt%10000)/100;
        int buildVersion = versionInt%100;
        result+=majorVersion+"."+minorVersion+"."+buildVersion;
        return result;
    }

    /**
     * For the current release it writes a bold name and release-date header and plain section
     * titles. For earlier releases it writes no header and prefixes each section title with the
     * release name. Null details give "" and null or empty lists are skipped.
     */
    private static String createOlderFirmwareDetails(FirmwareDetails firmwareDetails, boolean current) {
        if(firmwareDetails==null) return "";

        String result="";
        String prefix="";
        if(!current) prefix=firmwareDetails.getFirmwareRelease()+" - ";

        //Firmware name
        if(current) result += "<b>" + firmwareDetails.getFirmwareRelease() + "</b>";

        //Release date
        if (current) result += "<b>&nbsp;-&nbsp;Released: " + firmwareDetails.getReleaseDate() + "</b><br>";

        //New features
        if (firmwareDetails.getNewFeatures() != null && !firmwareDetails.getNewFeatures().isEmpty()) {
            result +="<br><b>" + prefix + "New Features</b><br>";
            for (String newFeat : firmwareDetails.getNewFeatures()) {
                result +="&nbsp;&nbsp;&nbsp;&nbsp;" + newFeat + "<br>";
            }
        }

        //Bug fixes
        if (firmwareDetails.getBugFixes() != null && !firmwareDetails.getBugFixes().isEmpty()) {
            result +="<br><b>" + prefix + "Bug Fixes</b></br>";
            for (String bugfix : firmwareDetails.getBugFixes()) {
                result +="&nbsp;&nbsp;&nbsp;&nbsp;" + bugfix+ "<br>";
            }
        }
        return result;
    }

    /**
     * Reads the release history from the package's info.xml; null when the file is absent or
     * InfoFileInput cannot parse it.
     */
    private static List<FirmwareDetails> getPreviousFirmwareDetails(FirmwarePackage firmwarePackage) {
        byte[] xmlData = firmwarePackage.getFile("info.xml");
        if (xmlData == null) return null;

        InfoFileInput input = new InfoFileInput();
        if (!input.open(xmlData)) return null;

        return input.getOldReleases();
    }

    private static int getVersionFromString(String versionString) {
        String[] versions = versionString.split("\\.");
        int[] versionsNum = {0, 0, 0};
        for (int index = 0; index < versions.length && index < 3; ++index) {
            versionsNum[index] = Integer.parseInt(versions[index]);
        }
        return (versionsNum[0] * 10000) +
                (versionsNum[1] * 100) +
                versionsNum[2];
    }

    /**
     * A file is local when its recorded storage node equals this server's cluster UUID.
     */
    private boolean isLocal(StoredFirmwareDescription storedFirmwareDescription) {
        return storedFirmwareDescription.getStorageNode().equals(clusterServer.getUUID());
    }

    /**
     * Reads up to four bytes in a single read, which may fill fewer; unfilled bytes stay zero.
     * Open or read errors are logged and the zeroed array is still returned.
     */
    @SneakyThrows
    private static byte[] readInitialBytes(final File file) {
        final byte[] byteArray = new byte[4];
        try (final DataInputStream dis = new DataInputStream(new FileInputStream(file))) {
            dis.read(byteArray);
        } catch (FileNotFoundException e) {
            logger.error("Could not find firmware file: " + file.getAbsolutePath(), e);
        } catch (IOException e) {
            logger.error("Could not read firmware file: " + file.getAbsolutePath(), e);
        }
        return byteArray;
    }

    private String getServerRestUrl(final ServerInfo serverInfo) {
        return String.format("https://%s:%s/rest",
                serverInfo.getInternalIp(), Configuration.getProperty("web_manager_https_port"));
    }

    /**
     * Uses mkdir, so only the last path element is created; a failure throws and stops the caller,
     * including construction.
     */
    private File getFirmwareDirectory() {
        File directory = new File(FIRMWARE_DIRECTORY);
        if (!directory.exists()) {
            if (!directory.mkdir()) {
                throw new RuntimeException("Firmware dir does not exist or cannot be created!");
            }
        }
        return directory;
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. Path.startsWith compares whole
     * name elements, so "firmware2/x" is not inside "firmware". The directory itself is rejected.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        Path base = directory.getCanonicalFile().toPath();
        Path target = file.getCanonicalFile().toPath();
        return target.startsWith(base) && !target.equals(base);
    }

    private static boolean validate(byte[] headerBytes) {
        if (headerBytes.length < 4) {
            return false;
        }
        if (headerBytes[0] == (byte) 0x50 && headerBytes[1] == (byte) 0x4b) {
            return true;
        }
        if (headerBytes[0] == (byte) 0x69 && headerBytes[1] == (byte) 0x6e && headerBytes[2] == (byte) 0x66 && headerBytes[3] == (byte) 0x6f) {
            return true;
        }

        return false;
    }

    /**
     * Returns false only when the package cannot be opened. If Firmware cannot parse it, an entry
     * is still stored, with empty strings, false flags and an empty hardware list, so the file
     * remains listed and removable.
     */
    private boolean updateFirmwareCache(String firmwareName) {
        List<SupportedHardware> supportedHardware = Collections.emptyList();
        String fullModel = "";
        String softwareVersion = "";
        String build = "";
        boolean isSigned = false;
        boolean noCrypto = false;
        FirmwarePackage firmwarePackage;
        if ((firmwarePackage = getFirmwarePackage(firmwareName)) == null) {
            return false;
        }

        FirmwareDetails firmwareDetails = getFirmwareDetails(firmwarePackage);
        // Closed as soon as the details are extracted; everything cached below comes from
        // FirmwareDetails, not from the open package.
        firmwarePackage.close();
        if (firmwareDetails != null) {
            fullModel = firmwareDetails.getFirmwareKind();
            softwareVersion = firmwareDetails.getPrettySoftwareVersion();
            noCrypto = firmwareDetails.isNoCrypto();
            build = firmwareDetails.getBuild();
            isSigned =  firmwareDetails.isSigned();
            supportedHardware = getSupportedEncoders(firmwareDetails, fullModel);
        }
        firmwareCache.put(firmwareName, new StoredFirmwareDescription(
                firmwareName,
                supportedHardware,
                clusterServer.getUUID(),fullModel,
                softwareVersion,build,noCrypto,isSigned));
        return true;
    }

    /**
     * Null when Firmware cannot parse the package, which callers treat as "no details".
     */
    private static FirmwareDetails getFirmwareDetails(FirmwarePackage firmwarePackage) {
        FirmwareDetails firmwareDetails = null;
        Firmware firmware = new Firmware();
        if (!firmware.openFirmware(firmwarePackage)) {
            return null;
        }
        firmwareDetails = firmware.getFirmwareDetails();
        return firmwareDetails;
    }

    /**
     * A list declared by the package always wins. Otherwise kind "MK4" with "ipseries" in its
     * release name (case-insensitive) gets WINDOWS_IP_SERIES, any other "MK4" gets JURA, "SKYE"
     * gets SKYE, and anything else, including null, gets an empty list. Arrays.asList returns
     * fixed-size views over the shared static arrays.
     */
    private List<SupportedHardware> getSupportedEncoders(FirmwareDetails firmwareDetails, String fullModel) {
        List<SupportedHardware> supportedHardwareList =  firmwareDetails.getSupportedHardware();

        if(supportedHardwareList!=null && !supportedHardwareList.isEmpty()) return supportedHardwareList;

        if(Objects.equals(fullModel, "MK4")) {
            if(firmwareDetails.getFirmwareRelease().toLowerCase().contains("ipseries")) {
                return Arrays.asList(WINDOWS_IP_SERIES);
            }else{
                return Arrays.asList(JURA);
            }
        }else if(Objects.equals(fullModel, "SKYE")){
            return Arrays.asList(SKYE);
        }
        return Collections.emptyList();
    }
}
