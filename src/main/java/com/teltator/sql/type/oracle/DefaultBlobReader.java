/*
 * Reads a BLOB column by name into a byte array sized from the Blob's length. It returns null when
 * the column is SQL NULL. SQL and IO errors are wrapped in DBException.
 */
package com.teltator.sql.type.oracle;

import com.teltator.sql.exception.DBException;
import com.teltator.sql.type.ITypeReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Oracle Blob对象读取
 * 
 */
public class DefaultBlobReader implements ITypeReader<byte[]>{

	public byte[] read(ResultSet rs, String field) throws DBException {
		//通过输入流获取BLOB  
        BufferedInputStream is = null;
        byte[] fileBuffer = null;
        try {
            Blob blob = rs.getBlob(field);  
            if (blob != null) {  
                //通过输入流获取Blob的数据  
                is = new BufferedInputStream(blob.getBinaryStream());
                // The whole BLOB is buffered in memory, and its long length is cast to int.
                fileBuffer = new byte[(int) blob.length()];
                int length = fileBuffer.length;
                int position = 0;
                int readLen = 0;
                // One read() call may return fewer bytes than asked, so this loop advances
                // position until the buffer is full. For example, reads of 4096 and 904 bytes fill
                // a 5000-byte buffer. A -1 means the stream ended early and stops the loop,
                // leaving the rest of the buffer zero.
                while(position < length) {
                    readLen = is.read(fileBuffer, position, length - position);
                    if (readLen < 0)
                        break;
                    position += readLen;
                }
            } 
		}catch (SQLException e){
			throw new DBException("数据库异常：", e);
		} catch (IOException e) {
			throw new DBException("IO异常：", e);
		}finally{
			try {
				if (null != is){
	                is.close();
	                is = null;
	            }
			}catch (IOException ioe){
				// Returning from finally makes the method return null, which drops both the bytes
				// read and any exception in flight.
				return null;
			}
		}
       return fileBuffer;  
	}  
}
