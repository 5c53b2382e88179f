/*
 * Handles bookmark commands by forwarding each to the encoder it names. It sets the message's
 * destination and passes it to encoderMessageSender, and replies to the client directly only with
 * invalid_parameter when no encoder name is available. Deletions also remove the database copy
 * through DatabaseArchiveBookmarkHandler before forwarding. augment merges the database bookmarks
 * into the encoder's GetArchiveBookmarks response, so the client receives both sets in one reply.
 */
package com.fennoza.server.controller;

import com.fennoza.protocol.domain.ArchiveBookmark;
import com.fennoza.protocol.domain.ArchiveBookmarkInfo;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.AddArchiveBookmark;
import com.fennoza.protocol.xml.commands.DeleteArchiveBookmark;
import com.fennoza.protocol.xml.commands.GetArchiveBookmarks;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class EncoderArchiveBookmarkHandler implements ArchiveBookmarkHandler {
    private static final Logger logger = Slf4jLoggerManager.getSystemLogger();

    /**
     * Provides database reads and deletes only; its own responseSender is never invoked through
     * this class.
     */
    private final DatabaseArchiveBookmarkHandler databaseArchiveHandler;
    private final Function<Response, String> responseSender;
    private final Consumer<Message> encoderMessageSender;

    public EncoderArchiveBookmarkHandler(Function<Response, String> responseSender,
                                         DatabaseArchiveBookmarkHandler databaseArchiveHandler,
                                         Consumer<Message> encoderMessageSender)
    {
        this.responseSender = responseSender;
        this.databaseArchiveHandler = databaseArchiveHandler;
        this.encoderMessageSender = encoderMessageSender;
    }

    /**
     * Forwards requests to the actual encoder from the client
     */
    @Override
    public void getBookmarks(RBACPrincipal principal, final Message request) {
        // The principal's name is taken as the encoder to forward to; the command's own encoder
        // name is not consulted.
        if (principal != null) {
            forwardToEncoder(request, principal.getName());
        } else {
            logger.info("Failed to forward GetBookmarks to the encoder - no encoder name ");
            responseSender.apply(new Response(request, "invalid_parameter"));
        }
    }

    @Override
    public void addBookmark(Message request) {
        final AddArchiveBookmark abi = (AddArchiveBookmark)request.getCommand();
        final ArchiveBookmarkInfo info;

        info = abi.getBookmarkInfo();
        // Routing relies only on the encoder name, not the ID, and nothing is written to the
        // database here.
        if (info != null && !StringUtils.isEmpty(info.getEncoderName())) {
            forwardToEncoder(request, info.getEncoderName());
        } else {
            logger.info("Failed to forward GetBookmarks to the encoder - no encoder name ");
            responseSender.apply(new Response(request, "invalid_parameter"));
        }
    }

    @Override
    public void deleteBookmarks(Message request) {
        final DeleteArchiveBookmark dab = (DeleteArchiveBookmark)request.getCommand();
        final ArchiveBookmarkInfo info;

        info = dab.getBookmarkInfo();
        if (info != null && !StringUtils.isEmpty(info.getEncoderName())) {
            try {
                // The database delete runs before forwarding and its count is discarded, so the
                // encoder's reply alone reports the result.
                databaseArchiveHandler.deleteBookmarksFromTheDatabase(info);
            } catch (ArchiveBookmarkHandlerException abhex) {
                // the encoder is still asked to remove the bookmark when the database delete fails
            }
            forwardToEncoder(request, info.getEncoderName());
        } else {
            logger.info("Failed to forward GetBookmarks to the encoder - no encoder name ");
            responseSender.apply(new Response(request, "invalid_parameter"));
        }
    }

    @Override
    public void augment(RBACPrincipal principal, Response response) {
        final GetArchiveBookmarks gab;

        // Note that if a an encoder sent its bookmarks from the database here, there will be
        // duplicates
        if ((gab = (GetArchiveBookmarks)response.createCommand()) != null && principal != null) {
            List<ArchiveBookmark> db , others , bookmarks = new ArrayList<>();

            if ((others = gab.getBookmarks()) != null) {bookmarks.addAll(others);}
            try {
                if ((db = databaseArchiveHandler.getBookmarksFromTheDatabase(principal , gab)) != null) {
                    bookmarks.addAll(db);
                }
            } catch (final ArchiveBookmarkHandlerException abhe) {
                // A database failure is logged and the encoder's bookmarks are still returned
                // alone.
                Slf4jLoggerManager.getSystemLogger().warn("Fail to read encoder bookmarks from database: " + principal.getName() , abhe);
            }

            gab.setBookmarks(bookmarks);
            // Overwrites the encoder name with the principal's name, whatever the encoder sent.
            gab.setEncoderName(principal.getName());
        }
    }

    /**
     * Changes the caller's message in place: its destination stays set to the encoder after
     * sending.
     */
    private void forwardToEncoder(Message message, String encoder) {
        message.setTo(encoder);
        encoderMessageSender.accept(message);
    }
}
