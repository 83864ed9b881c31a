// Stand-in for the Sybase JDBC driver's statement interface, which no registry here serves.
package com.sybase.jdbcx;

import java.sql.Statement;

/**
 * Declares nothing beyond Statement, unlike jConnect's, which adds calls such as
 * setSybMessageHandler.
 */
public interface SybStatement extends Statement {
}
