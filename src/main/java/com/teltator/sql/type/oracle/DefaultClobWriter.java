/*
 * Follows the same pattern for strings. write() copies the text into a temporary CLOB held in a
 * field and binds it, and free() releases that CLOB. SQLExceptions are rethrown unchanged.
 */
package com.teltator.sql.type.oracle;

import com.teltator.sql.type.ITypeWriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.CLOB;

/**
 * Oracle Clob对象写入
 * 
 */
public class DefaultClobWriter implements ITypeWriter<String>{

	CLOB clob = null;

	public int write(Connection conn, PreparedStatement stmt, int index, String t) throws Exception {
		try {
			clob = CLOB.createTemporary(conn, false, 1);
			// Writes the string starting at the first character, since CLOB offsets are 1-based.
			clob.putString(1, t);
			stmt.setClob(index, clob);
		} catch (SQLException e) {
			throw e;
		}
		return 0;
	}
	
	public void free() throws Exception {
		try {
			if (clob != null) {
				clob.freeTemporary();
			}
		} catch (SQLException e) {
			throw e;
		}
	}
	
	public boolean isFree() {
		return true;
	}
}
