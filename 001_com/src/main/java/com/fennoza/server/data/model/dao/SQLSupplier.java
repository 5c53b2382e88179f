/*
 * Supplies a value of type T and may throw SQLException.
 */
package com.fennoza.server.data.model.dao;

import java.sql.SQLException;

public interface SQLSupplier<T> {
    T get() throws SQLException;
}
