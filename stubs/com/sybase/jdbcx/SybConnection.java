// Stand-in for the Sybase JDBC driver's connection interface, which no registry here serves.
package com.sybase.jdbcx;

import java.sql.Connection;

/**
 * Declares nothing beyond Connection, unlike jConnect's, which adds calls such as
 * setSybMessageHandler.
 */
public interface SybConnection extends Connection {
}
