/*
 * Implements the IDatabaseAccess calls over plain JDBC, opening a fresh connection from the named
 * settings for every call and always ending in release. Parameters go through bindFieldParameter,
 * which sends NULL, hands the value to a registered ITypeWriter, or calls setObject with the
 * declared SQL type. Query rows flow through handleList into a ResultSetHandler, and the typed
 * queries convert each row with toObject, which reads columns through a registered ITypeReader or
 * the dialect's getter name. Batch methods turn auto-commit off, commit once at the end and roll
 * everything back on any failure.
 */
package com.teltator.sql.impl;

import com.teltator.sql.FieldParameter;
import com.teltator.sql.IDatabaseAccess;
import com.teltator.sql.ParameterCreatorUtil;
import com.teltator.sql.ReflectUtil;
import com.teltator.sql.ResultSetHandler;
import com.teltator.sql.SqlAndFieldParameter;
import com.teltator.sql.SqlParameter;
import com.teltator.sql.dialect.Dialect;
import com.teltator.sql.dialect.OracleDialect;
import com.teltator.sql.exception.DBException;
import com.teltator.sql.type.ITypeReader;
import com.teltator.sql.type.ITypeWriter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * 数据库操作接口的默认实现
 * <p>
 * 连接配置读取自classpath中的database.properties(&lt;name&gt;.url, &lt;name&gt;.user,
 * &lt;name&gt;.password)，默认使用名为default的配置
 * </p>
 */
public class DefaultDatabaseAccess<T> implements IDatabaseAccess<T> {

    /** 数据库连接配置 */
    private static final Properties SETTINGS = new Properties();

    static {
        // Loaded once per class. If the resource is missing, SETTINGS stays empty and every later
        // getConnection fails with the message that the configuration is missing.
        InputStream in = DefaultDatabaseAccess.class.getResourceAsStream("/database.properties");
        try {
            if (in != null) {
                SETTINGS.load(in);
                in.close();
            }
        } catch (IOException e) {
            // An unreadable file makes class initialization fail, so the class cannot be used at
            // all.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** 数据库连接配置名称 */
    protected String database = "default";

    /** 数据库方言 */
    protected Dialect dialect = new OracleDialect();

    /** 按字段类型名称(大写)注册的读取处理类 */
    protected Map<String, ITypeReader<?>> typeReaderMap = new HashMap<String, ITypeReader<?>>();

    /** 按SQL类型注册的写入处理类 */
    protected Map<Integer, ITypeWriter<?>> typeWriterMap = new HashMap<Integer, ITypeWriter<?>>();

    /** 需在执行结束后释放的写入处理类，延迟构造 */
    protected List<ITypeWriter<?>> lobWriterList;

    /**
     * Delegates with an empty, mutable parameter list, so the SQL must contain no placeholders.
     */
    public T queryFirst(Class<T> clazz, String sql) throws DBException {
        return this.queryPrepareFirst(clazz, sql, new ArrayList<FieldParameter>());
    }

    public List<T> queryList(Class<T> clazz, String sql) throws DBException {
        return this.queryPrepareList(clazz, sql, new ArrayList<FieldParameter>());
    }

    public T queryPrepareFirst(Class<T> clazz, String sql, List<FieldParameter> paraList) throws DBException {
        List<T> list = this.queryPrepareList(clazz, sql, paraList);
        // Every row is converted before the first is taken, so the whole result is read. An empty
        // result gives null rather than an exception.
        return list.isEmpty() ? null : list.get(0);
    }

    public List<T> queryPrepareList(final Class<T> clazz, String sql, List<FieldParameter> paraList)
        throws DBException {
        // Declared final so the anonymous handler can append to it; rows keep the order in which
        // the ResultSet returns them.
        final List<T> list = new ArrayList<T>();
        this.handleList(sql, paraList, new ResultSetHandler() {
            public void handle(ResultSet resultSet) throws Exception {
                list.add(toObject(clazz, resultSet));
            }
        });
        return list;
    }

    public List<T> queryPage(Class<T> clazz, String sql, int page, int pageSize) throws DBException {
        return this.queryPreparePage(clazz, sql, new ArrayList<FieldParameter>(), page, pageSize);
    }

    public List<T> queryPreparePage(Class<T> clazz, String sql, List<FieldParameter> paraList, int page, int rows)
        throws DBException {
        // 页码从1开始，偏移量在调用者的参数之后、行数之前绑定
        List<FieldParameter> list = new ArrayList<FieldParameter>(paraList);
        // Page numbers start at 1. The caller's list is copied so appending the paging parameters
        // leaves it unchanged. For one caller parameter, page 2 and rows 2, the offset (2-1)*2 = 2
        // gets index 2 and the count 2 gets index 3, matching the placeholders that getLimitString
        // appends after the caller's SQL.
        if (dialect.supportsLimitOffset()) {
            list.add(new FieldParameter(list.size() + 1, (page - 1) * rows, Types.INTEGER));
        }
        // The row count is always bound last; without offset support it is the only value
        // appended.
        list.add(new FieldParameter(list.size() + 1, rows, Types.INTEGER));
        return this.queryPrepareList(clazz, dialect.getLimitString(sql), list);
    }

    public void handleList(String sql, ResultSetHandler handler) throws DBException {
        this.handleList(sql, new ArrayList<FieldParameter>(), handler);
    }

    public void handleList(String sql, List<FieldParameter> paraList, ResultSetHandler handler) throws DBException {
        // Opened before the try, so a connection failure surfaces as its own DBException and
        // release is never called without a connection.
        Connection conn = this.getConnection();
        PreparedStatement pstmt = null;
        try {
            pstmt = this.getPreparedStatement(conn, sql, Statement.NO_GENERATED_KEYS);
            this.bindFieldParameter(conn, pstmt, paraList);
            // The ResultSet is not closed here; JDBC closes it when release closes its statement.
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                handler.handle(rs);
            }
        } catch (Exception e) {
            // Any failure is wrapped with the SQL text, including one thrown by the handler or by
            // row conversion.
            throw new DBException(join("执行查询失败", sql), e);
        } finally {
            this.release(conn, pstmt);
        }
    }

    public void execute(String sql) throws DBException {
        this.execute(sql, new ArrayList<FieldParameter>());
    }

    public void execute(String sql, List<FieldParameter> paraList) throws DBException {
        Connection conn = this.getConnection();
        PreparedStatement pstmt = null;
        try {
            pstmt = this.getPreparedStatement(conn, sql, Statement.NO_GENERATED_KEYS);
            this.bindFieldParameter(conn, pstmt, paraList);
            // execute accepts any kind of statement, and its result set or update count is
            // discarded.
            pstmt.execute();
        } catch (Exception e) {
            throw new DBException(join("执行SQL失败", sql), e);
        } finally {
            this.release(conn, pstmt);
        }
    }

    public void executeBatch(List<String> sqlList) throws DBException {
        List<SqlParameter> sqlParameterList = new ArrayList<SqlParameter>();
        for (String sql : sqlList) {
            sqlParameterList.add(new SqlParameter(sql, new ArrayList<FieldParameter>()));
        }
        // Each string becomes a SqlParameter with no parameters, so the plain statements run as
        // one transaction and a failure rolls back those already run.
        this.executePrepareMultiBath(sqlParameterList);
    }

    public void executePrepareBatch(String sql, List<List<FieldParameter>> parameterList) throws DBException {
        Connection conn = this.getConnection();
        PreparedStatement pstmt = null;
        try {
            // With auto-commit off, all the queued rows commit together; release turns auto-commit
            // back on.
            conn.setAutoCommit(false);
            pstmt = this.getPreparedStatement(conn, sql, Statement.NO_GENERATED_KEYS);
            for (List<FieldParameter> paraList : parameterList) {
                this.bindFieldParameter(conn, pstmt, paraList);
                pstmt.addBatch();
            }
            // Nothing queued by addBatch reaches the database until this call.
            pstmt.executeBatch();
            conn.commit();
        } catch (Exception e) {
            // Rolls back every queued row and returns the exception to throw, which names the SQL.
            throw this.rollback(conn, sql, e);
        } finally {
            this.release(conn, pstmt);
        }
    }

    public void executePrepareMultiBath(List<SqlParameter> sqlParameterList) throws DBException {
        Connection conn = this.getConnection();
        PreparedStatement pstmt = null;
        try {
            conn.setAutoCommit(false);
            for (SqlParameter parameter : sqlParameterList) {
                // Each statement is prepared, run and closed within one iteration, so pstmt only
                // ever refers to the latest statement, which release closes.
                pstmt = this.getPreparedStatement(conn, parameter.getSql(), Statement.NO_GENERATED_KEYS);
                this.bindFieldParameter(conn, pstmt, parameter.getParaList());
                pstmt.executeUpdate();
                this.closeStatement(pstmt);
            }
            // Reached only after every statement in the list has succeeded.
            conn.commit();
        } catch (Exception e) {
            // The message lists every SQL with its parameters through SqlParameter.toString,
            // because the failing statement is not tracked.
            throw this.rollback(conn, StringUtils.join(sqlParameterList, null), e);
        } finally {
            this.release(conn, pstmt);
        }
    }

    public boolean executePrepareMultiBatch(List<SqlAndFieldParameter> list) throws Exception {
        // A List<SqlAndFieldParameter> is not a List<SqlParameter> under Java generics, so the
        // elements are copied into a new list of the supertype.
        this.executePrepareMultiBath(new ArrayList<SqlParameter>(list));
        // Always returns true; failure is reported only by the exception.
        return true;
    }

    public void registerTypeReadHandle(String typeName, ITypeReader<?> reader) throws Exception {
        // The key is upper-cased to match the upper-cased column type name in getColumnValue, so
        // "blob" and "BLOB" register the same reader. Like the writers, the registration is
        // cleared by release at the end of the next operation.
        this.typeReaderMap.put(StringUtils.upperCase(typeName), reader);
    }

    public void registerTypeWriteHandle(int SQLType, ITypeWriter<?> writer) throws Exception {
        // Keyed by the java.sql.Types code that a FieldParameter declares; a later writer for the
        // same code replaces the earlier one.
        this.typeWriterMap.put(SQLType, writer);
    }

    public void setDatabase(String database) {
        // Takes effect at the next getConnection, where the name selects <name>.url, <name>.user
        // and <name>.password.
        this.database = database;
    }

    /**
     * 按当前的连接配置名称获取数据库连接
     * 
     * @return 数据库连接
     * @throws DBException 未配置该名称或连接失败
     */
    protected Connection getConnection() throws DBException {
        String url = SETTINGS.getProperty(database + ".url");
        // A missing or empty url stops the call before the driver is reached; a missing user or
        // password is passed to the driver as null.
        if (StringUtils.isEmpty(url)) {
            throw new DBException(join("未配置数据库连接", database));
        }
        try {
            return DriverManager.getConnection(url, SETTINGS.getProperty(database + ".user"),
                SETTINGS.getProperty(database + ".password"));
        } catch (SQLException e) {
            throw new DBException(join("获取数据库连接失败", database), e);
        }
    }

    /**
     * 释放数据库连接
     * 
     * @param conn 数据库连接
     * @throws DBException 关闭失败
     */
    protected void freeConnection(Connection conn) throws DBException {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            throw new DBException("释放数据库连接失败", e);
        }
    }

    /**
     * 创建PreparedStatement
     * 
     * @param conn 数据库连接
     * @param sql SQL语句
     * @param autoGeneratedKeys Statement.RETURN_GENERATED_KEYS或Statement.NO_GENERATED_KEYS
     * @return PreparedStatement
     * @throws SQLException 创建失败
     */
    protected PreparedStatement getPreparedStatement(Connection conn, String sql, int autoGeneratedKeys)
        throws SQLException {
        return conn.prepareStatement(sql, autoGeneratedKeys);
    }

    /**
     * 获取执行后生成的第一个Generated Key
     * 
     * @param pstmt 已执行的PreparedStatement
     * @return 第一行第一列的值，没有则返回null
     * @throws SQLException 读取失败
     */
    protected Object getGeneratedKeys(PreparedStatement pstmt) throws SQLException {
        ResultSet rs = pstmt.getGeneratedKeys();
        try {
            // Only the first column of the first row is read, and an empty key set gives null.
            return rs.next() ? rs.getObject(1) : null;
        } finally {
            // Closed in finally, so the key ResultSet is released even when reading it fails.
            rs.close();
        }
    }

    /**
     * 关闭Statement
     * 
     * @param stmt Statement
     * @throws DBException 关闭失败
     */
    protected void closeStatement(Statement stmt) throws DBException {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new DBException("关闭Statement失败", e);
        }
    }

    /**
     * 拼接异常信息
     * 
     * @param message 信息
     * @param detail 详细内容
     * @return 异常信息
     */
    protected String join(String message, String detail) {
        // For example, join("a", "b") gives "a: b".
        return new StringBuffer(message).append(": ").append(detail).toString();
    }

    /**
     * 判断该SQL类型是否使用默认方式写入(没有注册写入处理类)
     * 
     * @param index 参数在SQL语句中的顺序
     * @param type SQL类型
     * @return 默认方式?true:false
     */
    protected boolean isDefaultTypeByWrite(int index, int type) {
        // A type with no registered writer is bound by setObject with that type.
        return !typeWriterMap.containsKey(type);
    }

    /**
     * 获取该SQL类型注册的写入处理类
     * 
     * @param index 参数在SQL语句中的顺序
     * @param type SQL类型
     * @return 写入处理类
     */
    protected ITypeWriter<?> getTypeWriter(int index, int type) {
        return typeWriterMap.get(type);
    }

    /**
     * 清空注册的读取和写入处理类
     */
    protected void unRegisterTypeMap() {
        // Runs from release after every operation, so a registered reader or writer lasts for one
        // call only.
        typeReaderMap.clear();
        typeWriterMap.clear();
    }

    /**
     * 释放lobWriterList中的写入处理类并清空
     * 
     * @throws DBException 释放失败
     */
    protected void clearLobWriterList() throws DBException {
        if (lobWriterList == null) {
            // The list is created only when a writer first needs freeing, so null means there is
            // nothing to free.
            return;
        }
        try {
            for (ITypeWriter<?> writer : lobWriterList) {
                writer.free();
            }
        } catch (Exception e) {
            throw new DBException("释放写入处理类失败", e);
        } finally {
            // Emptied even when free throws, so the next operation does not free the same writers
            // again.
            lobWriterList.clear();
        }
    }

    /**
     * 将参数绑定到PreparedStatement
     * 
     * @param conn 数据库连接
     * @param pstmt PreparedStatement
     * @param paraList 参数列表
     * @throws DBException 绑定失败
     */
    protected void bindFieldParameter(Connection conn, PreparedStatement pstmt, List<FieldParameter> paraList)
        throws DBException {
        // Each parameter is bound at its own index, so list order matters only when two parameters
        // share an index; in that case the later one wins.
        for (FieldParameter parameter : paraList) {
            this.bindFieldParameter(conn, pstmt, parameter, parameter.getValue());
        }
    }

    /**
     * 将一个参数以value为值绑定到PreparedStatement
     * 
     * @param conn 数据库连接
     * @param pstmt PreparedStatement
     * @param parameter 参数
     * @param value 绑定的值
     * @throws DBException 绑定失败
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected void bindFieldParameter(Connection conn, PreparedStatement pstmt, FieldParameter parameter,
        Object value) throws DBException {
        // 获取参数在SQL语句中的索引
        int index = parameter.getIndex();
        // 获取对应SQL type
        int type = parameter.getType();
        try {
            // 空则设置为null
            if (value == null) {
                // NULL is sent with the declared SQL type, and no type writer is consulted.
                pstmt.setNull(index, type);
                return;
            }

            // 调用相应类型的处理类对象
            if (this.isDefaultTypeByWrite(index, type)) {
                // The driver converts the value to the declared type, so a value it cannot convert
                // fails here.
                pstmt.setObject(index, value, type);
            } else {
                ITypeWriter typeWriter = this.getTypeWriter(index, type);
                // The raw writer accepts any value; a typed writer given a value of the wrong
                // class fails with ClassCastException, which is wrapped below.
                typeWriter.write(conn, pstmt, index, value);

                // 如果blob或clob对象需后期释放则将其存放于list用于后期释放
                if (typeWriter.isFree()) {
                    // Writers that need freeing are kept until clearLobWriterList runs in the
                    // finally block.
                    if (lobWriterList == null) {
                        // 延迟构造
                        lobWriterList = new ArrayList<>();
                    }
                    lobWriterList.add(typeWriter);
                }
            }
        } catch (Exception e) {
            // Every failure here becomes a DBException whose message names the parameter,
            // including an SQLException from setNull or setObject.
            throw new DBException(ParameterCreatorUtil.toString(parameter), e);
        }
    }

    /**
     * 将当前行转换为clazz类型的对象
     * <p>
     * 包装类型和String取第一列的值(NULL时为默认值)，其它类型按列名调用对应的set方法
     * </p>
     * 
     * @param clazz 对象类型
     * @param rs ResultSet
     * @return 对象
     * @throws Exception 转换失败
     */
    private T toObject(Class<T> clazz, ResultSet rs) throws Exception {
        ResultSetMetaData meta = rs.getMetaData();
        // Wrapper and String targets, as ReflectUtil.isPrimitive decides, take column 1 only. For
        // example, select count(*) into Long.class reads a BIGINT column through getLong and casts
        // the boxed Long.
        if (ReflectUtil.isPrimitive(clazz)) {
            Object value = this.getColumnValue(rs, meta, 1);
            // A NULL first column yields a new instance from ReflectUtil.newInstance instead of
            // null. The cast throws ClassCastException when the column's getter returns a class
            // other than clazz.
            return value == null ? ReflectUtil.newInstance(clazz) : clazz.cast(value);
        }
        T obj = ReflectUtil.newInstance(clazz);
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            // Setters are found by column label, so an alias in the SQL chooses the setter;
            // columns with no matching setter are skipped.
            Method method = ReflectUtil.getMethod(clazz, meta.getColumnLabel(i), "set");
            if (method == null) {
                continue;
            }
            Object value = this.getColumnValue(rs, meta, i);
            // A NULL column calls no setter, so the field keeps its initial value.
            if (value != null) {
                method.invoke(obj, value);
            }
        }
        return obj;
    }

    /**
     * 读取当前行第i列的值，优先使用按字段类型名称注册的读取处理类
     * 
     * @param rs ResultSet
     * @param meta ResultSetMetaData
     * @param i 列的顺序
     * @return 列的值，NULL时返回null
     * @throws Exception 读取失败
     */
    private Object getColumnValue(ResultSet rs, ResultSetMetaData meta, int i) throws Exception {
        String label = meta.getColumnLabel(i);
        // A registered reader takes precedence over the dialect, looked up by the driver's type
        // name upper-cased, for example BLOB.
        ITypeReader<?> reader = typeReaderMap.get(StringUtils.upperCase(meta.getColumnTypeName(i)));
        if (reader != null) {
            // The reader's result is returned as it is, with no wasNull check.
            return reader.read(rs, label);
        }
        // An SQL type code the dialect has not registered throws here and ends the query.
        String reflectType = dialect.getReflectType(meta.getColumnType(i));
        // Builds the getter by name: BIGINT maps to "Long", so this calls rs.getLong(label).
        Object value = ResultSet.class.getMethod("get" + reflectType, String.class).invoke(rs, label);
        // Primitive getters return 0 or false for NULL, so wasNull turns those into null; toObject
        // then skips the setter or uses the default.
        return rs.wasNull() ? null : value;
    }

    /**
     * 执行结束后的处理：恢复自动提交，清空类型处理类，关闭Statement并释放连接
     * 
     * @param conn 数据库连接
     * @param stmt Statement
     * @throws DBException 处理失败
     */
    protected void release(Connection conn, Statement stmt) throws DBException {
        // Runs in every operation's finally block, in this order: auto-commit back on, type
        // registrations and LOB writers cleared, statement closed, connection closed.
        try {
            //设置为自动提交
            conn.setAutoCommit(true);
        } catch (SQLException e) {
            throw new DBException("设置自动提交操作失败", e);
        }
        // 清空存放类型handler的map
        this.unRegisterTypeMap();
        // 清空存放type handle的list
        this.clearLobWriterList();
        // 关闭PreparedStatement
        this.closeStatement(stmt);
        // 释放连接对象
        this.freeConnection(conn);
    }

    /**
     * 批量操作失败时回滚
     * 
     * @param conn 数据库连接
     * @param detail 执行的SQL
     * @param e 失败的原因
     * @return 说明失败的DBException
     */
    private DBException rollback(Connection conn, String detail, Exception e) {
        try {
            // Returned rather than thrown, so callers write throw this.rollback(...) and the
            // compiler sees the branch end. If the rollback itself fails, the returned exception
            // carries that failure as its cause instead of e.
            conn.rollback();
        } catch (SQLException ee) {
            return new DBException(join("执行回滚操作失败", detail), ee);
        }
        return new DBException(join("执行批量操作失败", detail), e);
    }
}
