/*
 * Maps java.sql.Types codes to the suffix X of a ResultSet getX(String) method, so rows can be
 * read by reflection without a switch on types. Subclasses add or replace entries and supply the
 * paging clause. DefaultDatabaseAccess reads through getReflectType and binds the offset and row
 * count after the caller's parameters.
 */
package com.teltator.sql.dialect;

import com.teltator.sql.exception.DBException;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据库方言
 * <p>
 * 保存java.sql.Types到ResultSet取值方法getX(String)中X的映射，并提供限制结果集的sql语句
 * </p>
 */
public abstract class Dialect {

    /** SQL类型与ResultSet取值方法名的映射 */
    private Map<Integer, String> typeNames = new HashMap<Integer, String>();

    /**
     * 构造函数，注册JDBC的基本类型
     */
    protected Dialect() {
        // The typeNames field initializer runs before this body, so the map already exists here.
        // Subclass constructors run afterwards and can add entries or replace these.
        registerColumnType(Types.BIT, "Boolean");
        registerColumnType(Types.BOOLEAN, "Boolean");
        registerColumnType(Types.TINYINT, "Byte");
        registerColumnType(Types.SMALLINT, "Short");
        registerColumnType(Types.INTEGER, "Int");
        registerColumnType(Types.BIGINT, "Long");
        registerColumnType(Types.REAL, "Float");
        // JDBC FLOAT is double precision, so it is read with getDouble, while REAL is read with
        // getFloat.
        registerColumnType(Types.FLOAT, "Double");
        registerColumnType(Types.DOUBLE, "Double");
        registerColumnType(Types.NUMERIC, "BigDecimal");
        registerColumnType(Types.DECIMAL, "BigDecimal");
        registerColumnType(Types.CHAR, "String");
        registerColumnType(Types.VARCHAR, "String");
        registerColumnType(Types.NCHAR, "String");
        registerColumnType(Types.NVARCHAR, "String");
        registerColumnType(Types.DATE, "Date");
        registerColumnType(Types.TIME, "Time");
        registerColumnType(Types.TIMESTAMP, "Timestamp");
        // All three binary types are read with getBytes and so arrive as byte[].
        registerColumnType(Types.BINARY, "Bytes");
        registerColumnType(Types.VARBINARY, "Bytes");
        registerColumnType(Types.LONGVARBINARY, "Bytes");
        registerColumnType(Types.BLOB, "Blob");
        registerColumnType(Types.CLOB, "Clob");
    }

    /**
     * 注册或替换SQL类型对应的取值方法名
     * 
     * @param code java.sql.Types中的类型
     * @param name ResultSet取值方法getX(String)中的X
     */
    protected void registerColumnType(int code, String name) {
        // A second registration for the same code replaces the first, because HashMap.put keeps
        // one name per key.
        typeNames.put(code, name);
    }

    /**
     * 获取SQL类型对应的取值方法名
     * 
     * @param code java.sql.Types中的类型
     * @return ResultSet取值方法getX(String)中的X
     * @throws DBException 该类型没有注册
     */
    public String getReflectType(int code) throws DBException {
        String name = typeNames.get(code);
        // Any code not registered above or by a subclass fails here; for example LONGVARCHAR has
        // no entry in this base table.
        if (name == null) {
            throw new DBException("没有对应的取值方法的SQL类型: " + code);
        }
        return name;
    }

    /**
     * 获取限制结果集数据的sql语句的处理
     * 
     * @param sql
     * @return
     */
    public abstract String getLimitString(String sql);

    /**
     * 是否支持limit
     * 
     * @return
     */
    public abstract boolean supportsLimit();

    /**
     * 是否支持偏移量的offset功能
     * 
     * @return
     */
    public abstract boolean supportsLimitOffset();
}
