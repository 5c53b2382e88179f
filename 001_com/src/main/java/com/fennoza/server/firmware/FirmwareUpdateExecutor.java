package com.fennoza.server.firmware;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.Tags;
import com.fennoza.protocol.xml.commands.ApplyUpdate;
import com.fennoza.protocol.xml.commands.CancelUpdate;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.commands.DropStream;
import com.fennoza.protocol.xml.commands.OpenStream;
import com.fennoza.protocol.xml.commands.StartUpdate;
import com.fennoza.protocol.xml.events.StreamError;
import com.fennoza.server.firmware.persist.FirmwareStateEvent;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * The meat of the firmware updating.
 * Deals with communication with the encoder to send the actual firmware chunks
 *
 */
public class FirmwareUpdateExecutor {

    /**
     * Field sizes of one incoming request record, in order: reason, big-endian chunk number, and
     * the zero-terminated name.
     */
    private static final int FIRMWARE_REQUEST_REASON_SIZE = 1;
    private static final int FIRMWARE_REQUEST_CHUNK_SIZE = 4;
    private static final int FIRMWARE_REQUEST_NAME_SIZE = 19;

    // reasons for firmware upload requests
    public static final int START_DOWNLOAD = 0;
    /**
     * Values of the reason byte; the switch in processIncomingRequest compares the byte directly
     * against them.
     */
    public static final int DOWNLOAD_FAILED = 1;
    public static final int SIG_FAILED = 2;
    public static final int REQUEST_CHUNK = 3;
    public static final int REREQUEST_CHUNK = 4;
    public static final int DOWNLOAD_COMPLETE = 5;

    // size of chunk that is sent each frame
    static final int CHUNK_SIZE = 1200;
    // firmware kind: MK4 or SKYE
    private final String kind;

    private final Logger sysLog = Slf4jLoggerManager.getSystemLogger();
    private final FirmwareUpdateExecutorListener listener;
    private final RBACPrincipal encoder;
    private final String firmwareName;
    private final Firmware firmware;
    private final FirmwareUpdateTracker firmwareUpdateTracker;
    private UpdateProgress previousState = UpdateProgress.DISCONNECTED;
    private UpdateProgress currentState = UpdateProgress.DISCONNECTED;
    private String currentContext = "";
    private String currentError;
    private boolean applyingUpdate;
    // the maximum chunks to be uploaded
    private int maxChunks = 1;
    // the chunk currently requested my the encoder
    private int currentChunk;

    /**
     * Called with the encoder once the upload completes; true applies the update immediately.
     */
    private final Function<RBACPrincipal, Boolean> applyUpdate;

    //Only for Skyes - since each file has a chunks count.
    private Map<String, Integer> currentChunks = new HashMap<>();

    private long completedTime;
    //session id for any transfer
    private int sessionId;


    public FirmwareUpdateExecutor(RBACPrincipal encoder, String firmwareName,
                                  Firmware firmware,
                                  FirmwareUpdateExecutorListener listener,
                                  FirmwareUpdateTracker firmwareUpdateTracker,
                                  Function<RBACPrincipal, Boolean> applyUpdate) {
        this.encoder = encoder;
        this.firmwareName = firmwareName;
        this.firmware = firmware;
        this.listener = listener;
        this.firmwareUpdateTracker = firmwareUpdateTracker;
        this.applyUpdate = applyUpdate;
        // The kind is read once and compared with "SKYE" to choose the request record layout.
        this.kind = firmware.getFirmwareDetails().getFirmwareKind();
    }

    //copy constructor
    public FirmwareUpdateExecutor(FirmwareUpdateExecutor original) {
        // Only the fixed collaborators are copied. State, chunk counters and session id start from
        // their defaults.
        this.encoder = original.encoder;
        this.firmwareName = original.firmwareName;
        this.firmware = original.firmware;
        this.listener = original.listener;
        this.firmwareUpdateTracker = original.firmwareUpdateTracker;
        this.applyUpdate = original.applyUpdate;
        this.kind = original.kind;
    }


    /**
     * checks whether updating is complete
     *
     * @return a boolean indicating if the update process is complete
     */
    public boolean isComplete() {
        // Only FINISHED counts; UPLOAD_COMPLETE and the failure states do not.
        if (this.currentState == UpdateProgress.FINISHED) {
            return true;
        }
        return false;
    }

    public void setChunk(int chunk) {
        // Only the MK4 progress reads this; Skye progress uses the per-file map.
        this.currentChunk = chunk;
    }

    /**
     * start update process.
     */
    public void startUpdate() {
        // CONNECTING is set before the tracker registers the update, so its first view already has
        // the state.
        currentState = UpdateProgress.CONNECTING;
        this.firmwareUpdateTracker.startNewUpdate(this);
        // maxChunks must be set before chunk requests arrive, because getPercentComplete divides
        // by it.
        findMaxChunks();
        openUpdateChannel();
    }

    /**
     * Calculate the maximum number of chunks based on the total size of the files
     */
    private void findMaxChunks() {
        int total = 0;
        for (String f : this.firmware.getFirmwareDetails().getFileList()) {
            total += this.firmware.getFirmwareDetails().getFirmwareSize(f);
        }
        // The result is always at least 1, so the percent calculation never divides by zero. For
        // example, 3000 bytes in total gives 3000 / 1200 + 1 = 3.
        this.maxChunks = (total / CHUNK_SIZE) + 1;
    }

    /**
     * send the update start command. This is different for Skyes and MK4s.
     */
    private void sendStartUpdateCommand() {
        StartUpdate start = new StartUpdate();
        start.setChunkSize(CHUNK_SIZE);
        start.setFirmwareVersion(versionToString(firmware.getFirmwareDetails().getRawSoftwareVersion()));
        start.setStopEncoding(true);
        // Integer division, so a cap below 8 gives 0.
        start.setMaxDownloadRate(firmware.getCapUploadRate() / 8);
        this.currentChunk = 0; // the current chunk is set to 0 every time we start an update

        // This branch follows isJuraFirmware and isSkyeFirmware, while applyUpdate branches on the
        // kind strings.
        if (firmware.getFirmwareDetails().isJuraFirmware()) {
            start.setFirmwareSig(this.firmware.getFirmwareDetails().getFirmwareMD5("firmware.bin"));
            start.setTotalSize(this.firmware.getFirmwareDetails().getFirmwareSize("firmware.bin"));
        } else if (firmware.getFirmwareDetails().isSkyeFirmware()) {
            List<ApplyUpdate.SkyeFirmwareEntry> sigs = new ArrayList<>();
            Set<String> fileList = firmware.getFirmwareDetails().getFileList();
            for (String name : fileList) {
                ApplyUpdate.SkyeFirmwareEntry f = new ApplyUpdate.SkyeFirmwareEntry();
                f.name = name;
                f.sig = firmware.getFirmwareDetails().getFirmwareMD5(name);
                f.size = firmware.getFirmwareDetails().getFirmwareSize(name);
                sigs.add(f);
            }
            start.setFirmwareSigs(sigs);
            // the version is only set for Skyes
            start.setVersion(500);
        } else {
            throw new RuntimeException("Unknown firmware kind: " + firmware.getFirmwareDetails().getFirmwareKind());
        }
        this.listener.sendFirmwareCommand(start, encoder.getName());
    }

    /**
     * send the apply update command to the encoder and mark the update as finished
     */
    private void applyUpdate() {
        ApplyUpdate applyCommand = new ApplyUpdate();
        applyCommand.setFirmwareVersion(versionToString(firmware.getFirmwareDetails().getRawSoftwareVersion()));

        // A kind other than MK4 or SKYE sends the command with only the version set.
        if (firmware.getFirmwareDetails().getFirmwareKind().equals("MK4")) {
            applyCommand.setFirmwareSig(this.firmware.getFirmwareDetails().getFirmwareMD5("firmware.bin"));
        } else if (Objects.equals("SKYE", firmware.getFirmwareDetails().getFirmwareKind())) {
            List<ApplyUpdate.SkyeFirmwareEntry> sigs = new ArrayList<>();
            Set<String> fileList = firmware.getFirmwareDetails().getFileList();
            for (String name : fileList) {
                ApplyUpdate.SkyeFirmwareEntry f = new ApplyUpdate.SkyeFirmwareEntry();
                f.name = name;
                f.sig = firmware.getFirmwareDetails().getFirmwareMD5(name);
                f.size = firmware.getFirmwareDetails().getFirmwareSize(name);
                sigs.add(f);
            }
            applyCommand.setFirmwareSigs(sigs);
            // the version is only set for Skyes
            applyCommand.setVersion(500);
        }

        this.listener.sendFirmwareCommand(applyCommand, encoder.getName());
        // FINISHED is set as soon as the command is sent, without waiting for a reply.
        updateState("applyUpdate", UpdateProgress.FINISHED);
    }

    private void doCancelUpdate() {
        CancelUpdate cancelUpdate = new CancelUpdate();
        cancelUpdate.setFirmwareSig(this.firmware.getFirmwareDetails().getFirmwareMD5("firmware.bin"));
        cancelUpdate.setFirmwareVersion(versionToString(this.firmware.getFirmwareDetails().getSoftwareVersion()));
        this.listener.sendFirmwareCommand(cancelUpdate, encoder.getName());
        // Order: cancel sent, firmware closed, stream dropped, then the listener notified.
        this.firmware.closeFirmware();
        //close streams
        closeUploadChannel();
        this.listener.updateComplete(this);
    }

    /**
     * cancels the updating process and closes the upload channel.
     */
    public void cancelUpdate() {
        // The terminal state is set before the cancel is sent, so chunk requests are ignored from
        // here on.
        updateState("cancelUpdate", UpdateProgress.CANCELLED);
        doCancelUpdate();
    }

    public void setDisconnected() {
        // DISCONNECTED is not terminal, and nothing is sent or closed here.
        updateState("cancelUpdate", UpdateProgress.DISCONNECTED);
    }

    /**
     * cancel any update that is already on the encoder. This should
     * be called if StartUpdate returns update_in_progress
     */
    private void cancelOlderUpdate() {
        // Only the cancel is sent and the stream stays open. The cancel_update reply in this state
        // sends StartUpdate again.
        updateState("cancelOlderUpdate", UpdateProgress.CANCEL_OTHER_UPDATE);
        CancelUpdate cancelUpdate = new CancelUpdate();
        cancelUpdate.setFirmwareSig(this.firmware.getFirmwareDetails().getFirmwareMD5("firmware.bin"));
        cancelUpdate.setFirmwareVersion(versionToString(this.firmware.getFirmwareDetails().getSoftwareVersion()));
        this.listener.sendFirmwareCommand(cancelUpdate, encoder.getName());
    }

    private void cancelUpdateForError() {
        // ERROR keeps the later cancel_update reply from replacing it with CANCELLED.
        updateState("cancelUpdateForError", UpdateProgress.ERROR);
        this.doCancelUpdate();
    }

    /**
     * Close the stream used to upload the firmware.
     */
    private void closeUploadChannel() {
        DropStream dropStream = new DropStream();
        // The name must match the one opened in openUpdateChannel.
        dropStream.addStream(this.encoder.getName() + "-update");
        this.listener.sendFirmwareCommand(dropStream, encoder.getName());
        this.listener.closeUploadChannel();

    }

    /**
     * Perform necessary closes when we get confirmation from the encoder that the firmware
     * loaded successfully.
     */
    private void uploadComplete() {
        // The callback decides whether the upload is applied now or left at UPLOAD_COMPLETE.
        boolean applyNow = this.applyUpdate.apply(this.encoder);
        if (applyNow) {
            this.applyingUpdate = true;
            // UPLOAD_COMPLETE is reported first, so the tracker sees it before FINISHED.
            updateState("uploadComplete", UpdateProgress.UPLOAD_COMPLETE);
            applyUpdate();
        } else {
            // Only this path closes the firmware and the stream and notifies the listener from
            // here.
            finished("uploadComplete", UpdateProgress.UPLOAD_COMPLETE);
        }
    }

    private void finished(String context, UpdateProgress progress) {
        // The state is reported before anything is closed, and the listener is told last.
        this.updateState(context, progress);
        this.firmware.closeFirmware();
        closeUploadChannel();
        this.listener.updateComplete(this);
    }

    private void uploadIncompatible() {
        updateState("uploadIncompatible", UpdateProgress.FAILED, "incompatible_version");
        doCancelUpdate();
    }

    /**
     * Open the stream used to upload the firmware. When we get confirmation that
     * this has been done we will actually send the Start Update command.
     */
    private void openUpdateChannel() {
        OpenStream openUpdate = new OpenStream();
        openUpdate.setStreamName(this.encoder.getName() + "-update");
        openUpdate.setStreamType("data");
        openUpdate.setTransport(Tags.TRANSPORT_ANY);
        // A new non-negative id, from 0 to Integer.MAX_VALUE - 1, is drawn on every open,
        // including reopens after a stream error.
        this.sessionId = new Random().nextInt(Integer.MAX_VALUE);
        openUpdate.setSessionID(sessionId);
        this.listener.sendFirmwareCommand(openUpdate, encoder.getName());
    }

    public int getSessionId() {
        return sessionId;
    }

    // event handling

    /**
     * Entry point for messages from the encoder. Any command carried by the
     * message is passed on to {@link #handleCommand(Command)}.
     *
     * @param msg the message from the encoder
     */
    public void handleMessage(Message msg) {
        try {
            if (msg == null) {
                return;
            }
            // Messages that carry no command are ignored, and parse errors are logged, not thrown.
            Command c = msg.createCommand();
            if (c != null) {
                handleCommand(c);
                return;
            }
        } catch (ParseException pe) {
            this.sysLog.warn("Parse error on handleMessage", pe);
        }
    }

    public void handleStreamError(StreamError se) {
        // Reopening leads, through the open_stream reply, to a fresh StartUpdate that resets the
        // chunk counter.
        this.openUpdateChannel();
    }

    private boolean handleError(Response r) {
        String cmdName = r.getCommandName();
        String error = r.getError();
        this.sysLog.info("**********************FirmwareUpdate::handleError for {} got Response********************** {}", this.encoder.getName(), cmdName);
        if ("start_update".equals(cmdName)) {
            // the file is all uploaded. success!
            if ("download_complete".equals(error)) {
                // download_complete arrives as an error but is handled as success.
                uploadComplete();
            }
            // the version the encoder is running is not compatible with the version being uploaded
            if ("incompatible_version".equals(error)) {
                uploadIncompatible();
            }
            // there is another update in progress
            else if ("update_in_progress".equals(error)) {
                cancelOlderUpdate();
            }

        } else if ("open_stream".equals(cmdName)) {
            this.sysLog.debug("FirmwareUpdateExecutor:: Received error response to OpenStream for encoder  {} - {}", this.encoder.getName(), r.getError());
            // The stream could not be opened, so the update ends in ERROR.
            cancelUpdateForError();
        }

        // The result is always false.
        return false;
    }

    public void handleReply(Response r) {
        String cmdName = r.getCommandName();
        this.sysLog.info("**********************FirmwareUpdate::handleReply for {} got Response********************** {}", this.encoder.getName(), cmdName);
        try {
            Command c = r.createCommand();
            // Responses that yield no command are dropped before their error is checked.
            if (c == null) {
                return;
            }
            if (r.getError() != null) {
                handleError(r);
                return;
            }
        } catch (ParseException e) {
            this.sysLog.warn("Parse error on response", e);
            return;
        }

        if ("open_stream".equals(cmdName)) {
            // StartUpdate is only sent once the stream is confirmed open.
            sendStartUpdateCommand();   // send start update 
            this.sysLog.debug("FirmwareUpdateExecutor:: Received response to OpenStream for encoder  {} ", this.encoder.getName());
        } else if ("start_update".equals(cmdName)) {
            updateState("startUpdate command sent", UpdateProgress.UPLOADING);
        } else if ("cancel_update".equals(cmdName)) {
            //response to an existing upload cancel -- now we'll request update for the upload we
            //are starting
            if (currentState == UpdateProgress.CANCEL_OTHER_UPDATE) {
                // The older update was cancelled, so the new one starts again from chunk 0.
                this.sendStartUpdateCommand();
            }//our own cancel -- that doesn't count as cancel for error
            else if (currentState != UpdateProgress.ERROR) {
                updateState("CancelUpdate reply received", UpdateProgress.CANCELLED);
            }
        } else if ("drop_stream".equals(cmdName)) {
            // nothing to do for drop_stream replies
        }

    }

    public void handleCommand(Command command) {
        String cmdName = command.getCommandName();
        // Every command from the encoder is unexpected here and is only logged.
        this.sysLog.warn("**********************FirmwareUpdate::handleCommand received unexpected command ********************** {}", cmdName);
    }


    /**
     * convert an integer version number into string form
     * i.e. 50003 -> 5.0.3
     *
     * @param version the version number to convert
     * @return a String representing the version number
     */
    private String versionToString(int version) {
        // Minor and patch each take two decimal digits (0 to 99), so 50312 becomes 5.3.12.
        int major = (version / 10000);
        int minor = (version % 10000) / 100;
        int patch = (version % 100);
        return major + "." + minor + "." + patch;
    }

    // object info

    /**
     * gets the error that has occured during the upload process, if the
     * update was marked as errored or failed with a reason
     *
     * @return a string describing the error
     */
    public String getError() {
        return currentError;
    }

    public int getPercentComplete() {
        int percent_complete = 0;
        int current_chunk = 0;
        // Any state other than the three below reports 0.
        if (currentState == UpdateProgress.UPLOAD_COMPLETE) {
            percent_complete = 99;
        } else if (currentState == UpdateProgress.FINISHED) {
            percent_complete = 100;
        }
        // still uploading, update percent
        else if (currentState == UpdateProgress.UPLOADING) {
            current_chunk = getCurrentChunk();
            // Chunk numbers are indices. With maxChunks 3 and chunk 2 this gives 66.
            percent_complete = (int) (current_chunk / (double) maxChunks * 100.0);
            /* make sure we don't reach 100 before we're done */
            if (percent_complete == 100) {
                // Rounding can reach 100 before the upload ends; 100 is kept for FINISHED.
                percent_complete = 99;
            }
        }
        this.sysLog.debug("getPercentComplete(), encoder: {}, current_chunk: {}, maxChunks: {}, % complete: {}, currentState: {}",
                this.encoder.getName(), current_chunk, maxChunks, percent_complete, currentState);
        return percent_complete;
    }

    /**
     * Retrieves current chunk sent to the encoder. Will be from {firmware.bin}
     * in the MK4 version, but will be a summation of all files in the Skye case
     * Each file chunk is from it's own set of integers.
     *
     * @return current chunk for this update process
     */
    private int getCurrentChunk() {
        int chunk = 0;
        // Only MK4 uses currentChunk; every other kind sums the per-file map, which is empty until
        // a chunk is served.
        if (this.firmware.getFirmwareDetails().getFirmwareKind().equals("MK4")) {
            chunk = currentChunk;
        } else {
            //add up the chunks for all files i.e. summation
            for (String fileName : currentChunks.keySet()) {
                // For example, file a at chunk 5 and file b at chunk 3 give 8.
                chunk += currentChunks.get(fileName);
            }
        }
        return chunk;
    }


    /**
     * @return the current state of the update
     */
    public UpdateProgress getState() {
        return currentState;
    }

    /**
     * create a state object corresponding to the current state.
     *
     * @return state event populated with details from this firmware update
     */
    public FirmwareStateEvent getStateAsFirmwareStateEvent() {
        FirmwareStateEvent state = new FirmwareStateEvent(this);
        state.setEncoderName(encoder.getName());
        state.setEncoderUuid(encoder.getUuid());
        state.setFirmwareName(firmwareName);
        state.setPreviousState(previousState.name());
        state.setCurrentState(currentState.name());
        state.setTerminalState(currentState.isTerminal());
        state.setMaxUploadRate(firmware.getCapUploadRate());
        state.setLastBlockRequested(getCurrentChunk());
        return state;
    }

    /**
     * method to set new state to our firmware update and notify listeners
     *
     * @param context where the state change comes from
     * @param state   new state of this firmware update
     */
    private void updateState(String context, UpdateProgress state) {
        updateState(context, state, null);
    }

    /**
     * @param context where the state change comes from
     * @param state   new state of this firmware update
     * @param params  the error description, may be null
     */
    private void updateState(String context, UpdateProgress state, String params) {
        this.sysLog.info("updateState. Encoder: {}, Context: {} [{}->{}]",
                this.encoder.getName(), context,
                this.currentState,
                state);
        // previousState always holds the state just before the latest change.
        this.previousState = this.currentState;
        this.currentState = state;
        this.currentContext = context;
        // The error is overwritten on each change, so a change without params clears it.
        this.currentError = params;
        this.reportProgress();
    }

    /**
     * Tracking the upload progress involves notifying a third party of updates
     * to the state of the update
     */
    private void reportProgress() {
        this.firmwareUpdateTracker.stateUpdate(this);
    }


    // firmware upload

    /**
     * the encoder reported that it started the download; the update moves to the uploading state.
     */
    private void uploadStarted(){
        updateState("uploadStarted", UpdateProgress.UPLOADING);
    }

    /**
     * Something went wrong with the firmware upload. The firmware upload process will be halted.
     */
    private void uploadFailed() {
        cancelUpdateForError(); // uploads must be stopped explicitly
    }

    /**
     * passes the chunks off to the update stream to be sent
     *
     * @param chunks a buffer containing the chunks that will be sent
     */
    private void sendBuffer(ByteBuffer chunks) {
        this.listener.sendFirmwareChunks(chunks);
    }


    // encoder info

    public String getEncoderName() {
        return this.encoder.getName();
    }

    public RBACPrincipal getEncoder() {
        return encoder;
    }

    public UUID getEncoderUuid() {
        return this.encoder.getUuid();
    }

    public long getCompletedTime() {
        return completedTime;
    }

    public void setCompletedTime(Long completedTime) {
        // Unboxing a null argument throws NullPointerException.
        this.completedTime = completedTime;
    }

    /**
     * Something went wrong on the server that means the update cannot continue.
     *
     * @param params the error description
     */
    public void markAsError(String params) {
        // Only the state changes; nothing is sent or closed here.
        updateState("markAsError", UpdateProgress.ERROR, params);
    }

    /**
     * Something went wrong on the encoder end that caused the update to fail. Don't try to cancel the update.
     *
     * @param params the error description
     */
    public void markAsFailed(String params) {
        // Only the state changes; no cancel is sent and nothing is closed.
        updateState("markAsFailed", UpdateProgress.FAILED, params);
    }


    /**
     * Convert an array of bytes (4) starting from offset, into an integer (big endian).
     */
    private int convertToInt(byte[] buf, int offset) {
        // Masking with 0xFF stops sign extension. For example, bytes 00 00 01 02 give 258.
        int result = (((buf[offset] & 0xFF) << 24) |
                ((buf[offset + 1] & 0xFF) << 16) |
                ((buf[offset + 2] & 0xFF) << 8) |
                ((buf[offset + 3] & 0xFF)));
        return result;
    }

    /**
     * Handles the chunk requests sent by the encoder. Each request holds a reason byte,
     * a four byte chunk number and, for Skyes, a 19 byte file name.
     */
    public void processIncomingRequest(byte[] data) {

        // Data is ignored once the state is terminal. DISCONNECTED is not terminal, but neither
        // branch below acts on it.
        if ((data == null) ||
                (this.currentState.isTerminal())) {
            return;
        }

        int dataLen = 0;

        if ("SKYE".equals(this.kind)) {
            // A Skye record is 1 + 4 + 19 = 24 bytes; any other kind sends 1 + 4 = 5 bytes with no
            // name.
            dataLen = (FIRMWARE_REQUEST_REASON_SIZE + FIRMWARE_REQUEST_CHUNK_SIZE + FIRMWARE_REQUEST_NAME_SIZE);

        } else {
            dataLen = (FIRMWARE_REQUEST_REASON_SIZE + FIRMWARE_REQUEST_CHUNK_SIZE);
        }

        // A length that is not a whole number of records drops the whole message. For example, 48
        // bytes is two Skye records of 24, but 50 bytes is ignored entirely.
        if ((data == null) ||
                (data.length == 0) ||
                ((data.length % dataLen) > 0)) {
            return;
        }

        ByteBuffer chunks = null;
        // Records are handled in order and the state can change partway through. A START_DOWNLOAD
        // record moves the update to UPLOADING, so later records in the same data are served as
        // chunk requests. After a failure or completion the state is neither CONNECTING nor
        // UPLOADING, and the remaining records are ignored.
        for (int i = 0; i < data.length; i += dataLen) {
            byte reason = data[i];
            int chunkNumber = convertToInt(data, i + FIRMWARE_REQUEST_REASON_SIZE);
            String fileName = "firmware.bin"; //default for Jura plus used to call retrieveChunk which requires a field arg

            if ("SKYE".equals(this.kind)) {
                //process file name
                int skip = FIRMWARE_REQUEST_CHUNK_SIZE;
                int nameLen = FIRMWARE_REQUEST_NAME_SIZE;
                // The name ends at the first zero byte; a name filling all 19 bytes has no
                // terminator and is taken whole.
                for (int j = 0; j < FIRMWARE_REQUEST_NAME_SIZE; j++) {
                    if (data[i + FIRMWARE_REQUEST_REASON_SIZE + skip + j] == 0) {
                        nameLen = j;
                        break;
                    }
                }
                // This String constructor decodes with the platform default charset.
                fileName = new String(data, i + FIRMWARE_REQUEST_REASON_SIZE + skip, nameLen);
            }

            //test for the case where the startUpdate command has been sent but the encoder hasn't
            // responded yet.
            if (currentState.equals(UpdateProgress.CONNECTING) || currentState.equals(UpdateProgress.CANCEL_OTHER_UPDATE)) {
                // Before the encoder confirms, only START_DOWNLOAD is acted on; every other
                // record, chunk requests included, is skipped.
                if (Byte.valueOf(reason).intValue() == START_DOWNLOAD) {
                    this.sysLog.debug("FirmwareUpdateExecutor : encoder reported start download ");
                    this.uploadStarted();
                }
                continue;
            }

            // process the request
            if (currentState.equals(UpdateProgress.UPLOADING))
            {
                // Reasons not listed here, START_DOWNLOAD among them, are ignored while uploading.
                switch (reason) {
                    case DOWNLOAD_FAILED:
                    case SIG_FAILED:
                        this.sysLog.warn("FirmwareUpdateExecutor : encoder reported download failed ");
                        this.uploadFailed();
                        break;
                    case REQUEST_CHUNK:
                    case REREQUEST_CHUNK:
                        ByteBuffer buf = retrieveChunk(chunkNumber, (reason == REREQUEST_CHUNK), fileName);
                        if (buf == null) {
                            this.sysLog.warn("FirmwareUpdateExecutor :  ERROR : Request for a non-existant chunk from :  chunk = {}", chunkNumber);
                        } else {
                            this.sysLog.debug("FirmwareUploader : Request chunk = {}", chunkNumber);
                            // Chunks requested in one message are gathered and sent together once,
                            // after the loop.
                            if (chunks != null) {
                                ByteBuffer combined = ByteBuffer.allocate(chunks.capacity() + buf.capacity());
                                combined.put(chunks.array());
                                combined.put(buf.array());
                                chunks = combined;
                            } else {
                                chunks = buf;
                            }
                        }
                        break;
                    case DOWNLOAD_COMPLETE:
                        this.sysLog.debug("FirmwareUpdateExecutor : encoder reported download complete ");
                        this.uploadComplete();
                        break;
                }
            }
        }

        if (chunks != null) {
            sendBuffer(chunks);
        }
    }


        /**
         * Chunks are retrieved from the firmware files.
         * <p/>
         * For Skyes, each chunk request comes with a filename, and that filename is included
         * in the outgoing chunk so the encoder knows which file the chunk is for.
         * MK4 and Skyes chunks are handled separately.
         * <p/>
         * chunks are of a standard size defined elsewhere in the class.
         * each chunk starts with the integer chunk number and a four byte crc32 checksum,
         * neither of which is counted in the crc checksum, followed by the data.
         *
         * @param chunk    the chunk of the file to return
         * @param rerequest if the chunk has previously been requested
         * @param fileName  the name of the file that is being requested
         * @return a buffer containing the chunk. includes a checksum and the chunkNumber
         */
        private ByteBuffer retrieveChunk(int chunk, boolean rerequest, String fileName) {
            // rerequest only shows in this log; a re-requested chunk is built the same way as a
            // first request.
            this.sysLog.debug("FirmwareUpdate.retrieveChunk(). Encoder: {}, chunk: {}, retry: {}, currentState: {}",
                    this.encoder.getName(), chunk, rerequest, this.currentState);

            ByteBuffer buf;

            // The upper bound keeps chunk * CHUNK_SIZE within int range. The largest accepted
            // chunk is 1789569, at offset 2147482800.
            if (chunk < 0 || chunk > Integer.MAX_VALUE / CHUNK_SIZE) {
                this.sysLog.warn("FirmwareUpdate.retrieveChunk()/chunk number out of range: {}", chunk);
                return null;
            }

            int offset = chunk * CHUNK_SIZE;

            // The last chunk is shorter. A 3000 byte file gives 1200, 1200 and 600 bytes for
            // chunks 0 to 2, and chunk 3 returns null.
            int bufSize = this.firmware.getFirmwareDetails().getFirmwareSize(fileName) - offset;
            if (bufSize <= 0) {
                this.sysLog.warn("FirmwareUpdate.retrieveChunk()/read past end of firmware");
                return null;
            } else if (bufSize > CHUNK_SIZE) {
                bufSize = CHUNK_SIZE;
            }

            if (this.firmware.getFirmwareDetails().isSkyeFirmware()) {

                try {
                    byte[] b = this.firmware.getFirmwareChunk(offset, bufSize, fileName);
                    if (b == null) {
                        return null;
                    }

                    // Names shorter than 19 bytes are copied into a zero-filled 19 byte field;
                    // longer names are used as they are.
                    byte[] fName = fileName.getBytes("US-ASCII");
                    byte[] padding = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    byte[] ffName = padding;
                    if (fName.length < padding.length) {
                        for (int i = 0; i < fName.length; i++) {
                            padding[i] = fName[i];
                        }
                    } else {
                        ffName = fName;
                    }

                    /*
                    layout of the outgoing chunk:
                    -block number: 4 bytes
                    -crc: 4 bytes
                    -filename: 19 bytes, zero padded
                    -block buffer: n bytes, where n is block size
                    the crc covers the filename and the block buffer only
                    */
                    buf = ByteBuffer.allocate(8 + bufSize + FIRMWARE_REQUEST_NAME_SIZE);
                    // The checked part is the name field plus the data, so a full chunk has 1219
                    // checked bytes and 1227 bytes sent with the header.
                    ByteBuffer checksumBuf = ByteBuffer.allocate(bufSize + FIRMWARE_REQUEST_NAME_SIZE);
                    checksumBuf.put(ffName);
                    checksumBuf.put(b);
                    long crc = this.firmware.getFirmwareDetails().calcCRC32(fileName, checksumBuf.array(), 0, checksumBuf.capacity());

                    buf.putInt(chunk);
                    // Only the low 32 bits of the CRC are sent.
                    buf.putInt((int) crc);
                    buf.put(checksumBuf.array());
                    // Records the latest chunk served for each file, so a re-request of an earlier
                    // chunk lowers the reported progress.
                    this.currentChunks.put(fileName, chunk);


                } catch (UnsupportedEncodingException uee) {
                    this.sysLog.warn("FirmwareUpdate.retrieveChunk()/encoding error", uee);
                    return null;
                }

            } else if (this.firmware.getFirmwareDetails().isJuraFirmware()) {
                //handles MK4s
                byte[] b = this.firmware.getFirmwareChunk(offset, bufSize, "firmware.bin"); //jura only sends this which is hardcoded
                if (b == null) {
                    this.sysLog.warn("FirmwareUpdate.retrieveChunk()/read null from firmware file");
                    return null;
                }

                // MK4 chunks carry no name: 8 header bytes plus data, 1208 bytes for a full chunk.
                buf = ByteBuffer.allocate(8 + bufSize);
                long crc = this.firmware.getFirmwareDetails().calcCRC32("firmware.bin", b, 0, bufSize);
                buf.putInt(chunk);
                buf.putInt((int) crc);
                buf.put(b, 0, bufSize);
                // Progress for MK4 follows the last chunk served, not the highest one.
                this.currentChunk = chunk;

            } else {
                throw new RuntimeException("Unknown firmware kind: " + this.firmware.getFirmwareDetails().getFirmwareKind());
            }
            // Each served chunk is reported to the tracker, so progress follows the encoder's
            // requests.
            reportProgress();
            return buf;
        }

        public boolean isApplyingUpdate() {
            return applyingUpdate;
        }

    public String getFirmwareName() {
        return firmwareName;
    }

    /**
     * The states that a firmware upload can be in. These serve as a brief indicator
     * of the progress of an update.
     * <p/>
     * failed state - when the encoder has reported a failure in the firmware transfer
     * cancelled state - when the firmware transfer has been cancelled
     * cancel other update state -- when we have found an outstanding update running that we need to cancel 
     *
     */
    public enum UpdateProgress {
        CONNECTING(false),
        CANCEL_OTHER_UPDATE(false),
        UPLOADING(false),
        /**
         * UPLOAD_COMPLETE is terminal, so chunk requests are ignored from here.
         */
        UPLOAD_COMPLETE(true),
        FINISHED(true),
        ERROR(true),
        FAILED(true),
        CANCELLED(true),
        /**
         * DISCONNECTED is the initial state and is not terminal.
         */
        DISCONNECTED(false),
        NONE(true);

        private boolean m_terminal_state = false;

        private UpdateProgress(boolean terminal_state) {
            m_terminal_state = terminal_state;
        }

        public final boolean isTerminal() {
            return m_terminal_state;
        }

        public static UpdateProgress parse(String name, UpdateProgress default_value) {
            for (UpdateProgress s : UpdateProgress.values()) {
                // Matching ignores case. No match, including a null name, returns default_value.
                if (s.name().equalsIgnoreCase(name))
                    return s;
            }

            return default_value;
        }
    }
}
