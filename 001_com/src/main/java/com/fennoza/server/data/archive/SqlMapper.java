/*
 * Converts the current ResultSet row into one value, possibly throwing SQLException.
 */
package com.fennoza.server.data.archive;

import java.sql.ResultSet;
import java.sql.SQLException;

@FunctionalInterface
public interface SqlMapper<T> {

    T map(ResultSet row) throws SQLException;
}
