/*
 * Names the database family a JDBC URL points at, so a pool can pick matching Querydsl SQL
 * templates.
 */
package com.fennoza.utils.database;

/**
 * The SQL dialect behind a connection pool. JAVA is Java DB (Apache Derby).
 */
public enum DBDialect {
    JAVA,
    MYSQL,
    POSTGRES,
    H2;

    /**
     * Picks the dialect from a JDBC URL, e.g. "jdbc:derby://host:1527/EVDATA" gives JAVA.
     */
    public static DBDialect fromUrl(String url) {
        // A null URL is treated as empty and falls through to JAVA, as does any unrecognised
        // prefix; the match ignores case.
        String lower = url == null ? "" : url.toLowerCase();
        if (lower.startsWith("jdbc:postgresql:")) {
            return POSTGRES;
        }
        if (lower.startsWith("jdbc:mysql:") || lower.startsWith("jdbc:mariadb:")) {
            return MYSQL;
        }
        if (lower.startsWith("jdbc:h2:")) {
            return H2;
        }
        return JAVA;
    }
}
