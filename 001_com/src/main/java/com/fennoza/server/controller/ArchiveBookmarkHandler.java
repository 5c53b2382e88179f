/*
 * Declares bookmark operations on protocol messages; only getBookmarks and augment receive the
 * caller's principal, and augment does nothing unless an implementation overrides it.
 */
package com.fennoza.server.controller;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.Response;

public interface ArchiveBookmarkHandler {
    void getBookmarks(RBACPrincipal principal, Message message);
    void addBookmark(Message message);
    void deleteBookmarks(Message message);

    default void augment(RBACPrincipal principal, Response response) {}
}
