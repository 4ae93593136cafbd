/*
 * Binds a byte array to a parameter through a temporary Oracle BLOB. The BLOB is kept in a field
 * so free() can release it once the statement has been used.
 */
package com.teltator.sql.type.oracle;

import com.teltator.sql.exception.DBException;
import com.teltator.sql.type.ITypeWriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.BLOB;

/**
 * Oracle Blob对象写入
 * 
 */
public class DefaultBlobWriter implements ITypeWriter<byte[]>{
	
	/**
	 * Holds only the BLOB from the latest write(), so free() releases just that one.
	 */
	BLOB blob = null;

	public int write(Connection conn, PreparedStatement stmt, int index, byte[] t) throws DBException {
		try {
			blob=BLOB.createTemporary(conn,false,1); 
			// LOB offsets are 1-based, so the bytes start at the first position.
			blob.putBytes(1, t);
			stmt.setBlob(index, blob);
			return 0;
		} catch (SQLException e) {
			throw new DBException("数据库异常:",e);
		}
	}
	
	public void free() throws DBException {
		try {
			if(blob != null) {
				blob.freeTemporary();
			}
		} catch (SQLException e) {
			throw new DBException("大字段释放失败:",e);
		}
	}

	public boolean isFree() {
		return true;
	}
	
}
