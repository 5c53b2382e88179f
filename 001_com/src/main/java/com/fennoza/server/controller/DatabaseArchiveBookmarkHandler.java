/*
 * Serves archive bookmark commands from a BookmarksDAO. Each public method casts the request's
 * command to its expected type, validates it, reads or writes the database and sends one Response
 * through responseSender, with an error code when it fails. Encoders are resolved to principals
 * through PrincipalManagementProvider. Results are written back into the command object
 * (bookmarks, new id, deleted count) before the Response is built from the request. The protected
 * database helpers throw ArchiveBookmarkHandlerException instead of responding, so
 * EncoderArchiveBookmarkHandler can reuse them with its own reply logic.
 */
package com.fennoza.server.controller;

import com.fennoza.protocol.domain.ArchiveBookmark;
import com.fennoza.protocol.domain.ArchiveBookmarkInfo;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.AddArchiveBookmark;
import com.fennoza.protocol.xml.commands.DeleteArchiveBookmark;
import com.fennoza.protocol.xml.commands.GetArchiveBookmarks;
import com.fennoza.server.data.model.dao.BookmarksDAO;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.slf4j.Logger;

public class DatabaseArchiveBookmarkHandler implements ArchiveBookmarkHandler {

    private static final Logger logger = Slf4jLoggerManager.getSystemLogger();

    /**
     * Sends a response to the client. Every call here ignores the string it returns.
     */
    protected final Function<Response, String> responseSender;
    /**
     * Resolves encoder names and UUIDs to principals in addBookmark and
     * deleteBookmarksFromTheDatabase.
     */
    private final PrincipalManagementProvider pmp;
    private final BookmarksDAO bookmarksDB;


    public DatabaseArchiveBookmarkHandler(Function<Response, String> responseSender ,
                                          PrincipalManagementProvider pmp,
                                          BookmarksDAO bookmarksDB) {
        this.responseSender =  responseSender;
        this.pmp = pmp;
        this.bookmarksDB = bookmarksDB;
    }


    /**
     * Fetches bookmarks from the database and sends them to the client
     */
    @Override
    public void getBookmarks(RBACPrincipal principal , Message request) {
        // The request must carry a GetArchiveBookmarks command; any other command makes this cast
        // throw ClassCastException.
        final GetArchiveBookmarks gab = (GetArchiveBookmarks) request.getCommand();

        // When the client names no encoder, the requesting principal's name is filled in, so the
        // log and the response name the encoder whose bookmarks were read.
        if (gab.getEncoderName() == null && principal != null) {
            gab.setEncoderName(principal.getName());
        }

        logger.info("Received GetArchiveBookmarks command: encoder = " + gab.getEncoderName() + ", cameraInput = " + gab.getCameraInputId());

        try {
            // The bookmarks are stored on the command object itself. The Response built from the
            // request carries them back, while the catch branch sends only the exception's error
            // code.
            gab.setBookmarks(getBookmarksFromTheDatabase(principal, gab));
            responseSender.apply(new Response(request));
        } catch (ArchiveBookmarkHandlerException e) {
            responseSender.apply(new Response(request, e.getError()));
        }
    }

    /**
     * Reads by the principal's UUID, never by the encoder name on the command. A null principal
     * fails with invalid_parameter. For example, camera input 3 reads that camera's bookmarks for
     * the encoder, while -200 reads every camera of that encoder.
     */
    protected List<ArchiveBookmark> getBookmarksFromTheDatabase(RBACPrincipal principal , GetArchiveBookmarks gab) throws ArchiveBookmarkHandlerException {
        List<ArchiveBookmark> rvalue;

        if (principal == null) {
            logger.info("Failed to process GetArchiveBookmarks. Encoder is required.");
            throw new ArchiveBookmarkHandlerException("invalid_parameter");
        }

        // a camera input id of -200 retrieves the bookmarks of all the encoder's cameras
        if (gab.getCameraInputId() != -200) {
            rvalue = bookmarksDB.getBookmarksByEncoderCameraId(principal.getUuid(), gab.getCameraInputId());
        } else {
            rvalue = bookmarksDB.getBookmarksByEncoder(principal.getUuid());
        }

        return rvalue;
    }

    @Override
    public void addBookmark(Message request) {
        final AddArchiveBookmark aab = (AddArchiveBookmark) request.getCommand();
        final ArchiveBookmarkInfo abi;
        final UUID encoderId;
        final Optional<RBACPrincipal> encoderPrincipal;

        logger.info("Received AddArchiveBookmark command.");
        abi = aab.getBookmarkInfo();
        // An explicit encoder ID takes precedence; the encoder name is looked up only when the ID
        // is null.
        encoderId = abi.getEncoderId();

        if (encoderId != null) {
            encoderPrincipal = pmp.getPrincipal(encoderId , PrincipalType.Encoder);
        } else {
            final String encName = abi.getEncoderName();
            encoderPrincipal = pmp.getPrincipal(encName , PrincipalType.Encoder);
        }

        // A null Optional from the provider is treated the same as an empty one, meaning the
        // encoder is unknown.
        if (encoderPrincipal == null || !encoderPrincipal.isPresent()) {
            logger.info("Failed to process AddArchiveBookmark. An encoder ID is required.");
            responseSender.apply(new Response(request, "invalid_parameter"));
            return;
        }

        // Copies the resolved principal's UUID onto the bookmark, so the row stored below always
        // has an encoder ID even when the client gave only a name.
        if (abi.getEncoderId() == null) {
            abi.setEncoderId(encoderPrincipal.get().getUuid());
        }

        final int cameraId = abi.getCameraInputId();

        // -1 marks a missing camera input id. This check runs after the encoder lookup, so a
        // request lacking both is rejected for the encoder first.
        if (cameraId == -1) {
            logger.info("Failed to process AddArchiveBookmark. A camera input ID is required.");
            responseSender.apply(new Response(request, "invalid_parameter"));
            return;
        }

        // insertBookmark yields -1 on failure, otherwise the new row id. That id is set on the
        // bookmark info so the success Response carries it back to the client.
        final int id = bookmarksDB.insertBookmark(abi);

        if (id == -1) {
            logger.info("Failed to process AddArchiveBookmark. Adding new bookmark failed.");
            responseSender.apply(new Response(request, "invalid_parameter"));
        } else {
            abi.setId(id);

            responseSender.apply(new Response(request));
        }
    }

    @Override
    public void deleteBookmarks(Message request) {
        final DeleteArchiveBookmark dab = (DeleteArchiveBookmark) request.getCommand();
        logger.info("Received DeleteArchiveBookmark command.");
        final ArchiveBookmarkInfo beginBookmarkInfo = dab.getBookmarkInfo();
        // The same Response constructor is used for success and failure. On success error simply
        // stays null.
        String error = null;
        int count = 0;
        if (beginBookmarkInfo == null) {
            error = "invalid_parameter";
        } else {
            try {
                 // The long count from the DAO is narrowed to int for the command's deleted count.
                 count = (int) deleteBookmarksFromTheDatabase(beginBookmarkInfo);
            } catch (final ArchiveBookmarkHandlerException abhe) {error = abhe.getError();}
        }

        // The count stays 0 when the info is missing or the delete throws, so a deleted count is
        // always set on the command, even alongside an error.
        dab.setDeletedCount(count);
        responseSender.apply(new Response(request, error));
    }

    protected long deleteBookmarksFromTheDatabase(ArchiveBookmarkInfo beginBookmarkInfo) throws ArchiveBookmarkHandlerException {
        // Looks up the stored bookmark by the request's id. An unknown id deletes nothing and
        // returns 0 rather than raising an error.
        ArchiveBookmark sourceBookmark = bookmarksDB.getBookmark(beginBookmarkInfo.getId());
        if (sourceBookmark == null) {
            return 0L;
        }
        // The bookmark's encoder must be a known principal.
        final UUID encoderId = sourceBookmark.getBookmarkInfo().getEncoderId();

        final Optional<RBACPrincipal> encoderPrincipal = pmp.getPrincipal(encoderId , PrincipalType.Encoder);

        if (!encoderPrincipal.isPresent()) {
            // A bookmark whose encoder no longer resolves to a principal is not deleted; the
            // caller receives unknown_principal.
            throw new ArchiveBookmarkHandlerException("unknown_principal");
        }

        // The DAO receives the whole request info, not just the id, and its returned count is what
        // callers report.
        return bookmarksDB.deleteBookmarks(beginBookmarkInfo);
    }


}
