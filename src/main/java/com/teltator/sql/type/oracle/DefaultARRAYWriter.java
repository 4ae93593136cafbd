/*
 * Binds a List<Long> to a statement parameter as an Oracle collection. write() first issues CREATE
 * OR REPLACE TYPE NUMBER_LIST_TYPE through a separate DefaultDatabaseAccess, then builds an ARRAY
 * of that type on the given connection. free() drops the type afterwards.
 */
package com.teltator.sql.type.oracle;

import com.teltator.sql.exception.DBException;
import com.teltator.sql.impl.DefaultDatabaseAccess;
import com.teltator.sql.type.ITypeWriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

import org.apache.commons.lang.ArrayUtils;

/**
 * Oracle ARRAY对象写入
 * 
 */
public class DefaultARRAYWriter implements ITypeWriter<List<Long>> {
	
	
	public int write(Connection conn, PreparedStatement stmt, int index, List<Long> t) throws Exception {
		
		DefaultDatabaseAccess<Object> dataBaseManage = new DefaultDatabaseAccess<Object>();
		
		String sql = "CREATE OR REPLACE TYPE NUMBER_LIST_TYPE AS TABLE OF NUMBER";
		dataBaseManage.execute(sql);
		// Unboxes the list into a long[]. An empty list gives a zero-length array, and a null
		// element makes toPrimitive throw.
		long[] elements = ArrayUtils.toPrimitive(t.toArray(new Long[]{}));
		// The descriptor looks the type up by name on conn, so the CREATE above has to run first.
		ArrayDescriptor desc = ArrayDescriptor.createDescriptor("NUMBER_LIST_TYPE", conn);
		ARRAY array = new ARRAY(desc, conn, elements);
		stmt.setArray(index, array);
 		return 0;
	}

	public void free() throws Exception {
		DefaultDatabaseAccess<Object> dataBaseManage = new DefaultDatabaseAccess<Object>();
		try{
			String sql = "DROP TYPE NUMBER_LIST_TYPE";
			// A DBException from the DROP is swallowed, so free() does not fail when the type is
			// already gone.
			dataBaseManage.execute(sql);
		}catch(DBException e){			
			//吞掉但不处理
		}
	}

	public boolean isFree() {
		return true;
	}
}
