/*
 * Picks the bookmark handler for a connection. A DatabaseArchiveBookmarkHandler over the shared
 * bookmarks DB is always built. When the encoder reports archive bookmark support, that handler is
 * passed into an EncoderArchiveBookmarkHandler along with the message sender, and the encoder
 * handler is returned instead; otherwise the database handler is returned.
 */
package com.fennoza.server.controller;

import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.Response;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;

import java.util.function.Consumer;
import java.util.function.Function;

public class ArchiveBookmarkHandlerFactory {
    public static ArchiveBookmarkHandler build(EncoderCapabilities encoderCapabilities,
                                               Function<Response, String> readResponse,
                                               PrincipalManagementProvider principalRegistry,
                                               Consumer<Message> sendMessage) {
        // always add the DB
        ArchiveBookmarkHandler archiveBookmarkHandler = new DatabaseArchiveBookmarkHandler(
                readResponse, principalRegistry,
                AppDataManager.getInstance().getBookmarksDB());

        // only use the on board option if the encoder supports it
        if (encoderCapabilities.supportsArchiveBookmarks()) {
            // The cast holds because the variable still refers to the database handler created
            // just above.
            archiveBookmarkHandler = new EncoderArchiveBookmarkHandler(readResponse,
                    (DatabaseArchiveBookmarkHandler)archiveBookmarkHandler,
                    sendMessage);
        }

        return archiveBookmarkHandler;
    }
}
