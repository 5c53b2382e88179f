/*
 * Pull source of values that the archive code reads until it returns null.
 */
package com.fennoza.server.data.archive;

import java.sql.SQLException;

@FunctionalInterface
public interface SqlSupplier<T> {

    T getNext() throws SQLException;
}
