package com.teltator.sql;

import com.teltator.sql.exception.DBException;
import com.teltator.sql.type.ITypeReader;
import com.teltator.sql.type.ITypeWriter;

import java.util.List;

/**
 * 数据库操作接口
 * 1.提供普通查询
 * 2.提供PreparedStatement查询
 * 3.提供page分页查询
 * 4.提供多种方式的query数据方法
 * 5.提供修改STYPE读写方式的方法
 * 6.提供多种多条SQL烦杂处理的方法
 * 7.提供查询限制 
 */
public interface IDatabaseAccess<T> {

    /**
     * query数据，获取第一笔数据
     * 
     * @param clazz Callback function class.
     * @param sql the query sql string.
     * @return the first record.
     * @throws DBException 执行sql DBException
     */
    public abstract T queryFirst(Class<T> clazz, String sql) throws DBException;

    /**
     * query数据，并对每笔数据进行callback处理
     * 
     * @param clazz  Callback function class.
     * @param sql the query sql string.
     * @return the data list which be processed first.
     * @throws DBException 执行sql DBException
     */
    public abstract List<T> queryList(Class<T> clazz, String sql) throws DBException;
    
    /**
     * query数据，使用PreparedStatement对数据进行处理
     * 
     * @param clazz  Callback function class
     * @param sql the query sql string
     * @param paraList 参数list
     * @return the first record
     * @throws DBException 执行sql DBException
     */
    public abstract T queryPrepareFirst(Class<T> clazz, String sql, List<FieldParameter> paraList) throws DBException;


    /**
     * query数据，并使用PreparedStatement对每笔数据进行callback处理
     * 
     * @param clazz  callback function class
     * @param sql  the query sql string.
     * @param paraList  参数list
     * @return the data list which be processed first.
     * @throws DBException 执行sql DBException
     */
    public abstract List<T> queryPrepareList(Class<T> clazz, String sql, List<FieldParameter> paraList)
        throws DBException;

    /**
     * query数据，对返回资料依据参数分页
     * 
     * @param sql
     * @param page 页码
     * @param pageSize 每页数
     * @return 返回分页结果
     * @throws DBException
     */
    public abstract List<T> queryPage(Class<T> clazz, String sql, int page, int pageSize) throws DBException;

    /**
     * 返回數據，带limit的sql语句，返回页面参数的List
     * 
     * @param sql the query sql string
     * @param paraList 参数list
     * @param page          页码
     * @param rows          行数
     * @return
     * @throws DBException
     */
    public abstract List<T> queryPreparePage(Class<T> clazz, String sql, List<FieldParameter> paraList, int page,
        int rows) throws DBException;

    /**
     * query数据，对每笔数据进行handler处理
     * 
     * @param sql the query sql string
     * @param handler  resultset handler
     * @throws DBException 执行sql DBException
     */
    public abstract void handleList(String sql, ResultSetHandler handler) throws DBException;

    /**
     * query数据，使用PreparedStatement对每笔数据进行handler处理
     * 
     * @param sql the query sql string
     * @param paraList 参数list
     * @param handler 数据handle
     * @throws DBException 执行sql DBException
     */
    public abstract void handleList(String sql, List<FieldParameter> paraList, ResultSetHandler handler)
        throws DBException;

    /**
     * 执行sql语句
     * @param sql 执行的sql语句
     * @throws DBException 执行sql DBException
     */
    public abstract void execute(String sql) throws DBException;
    
    /**
     * 使用PreparedStatement执行sql语句
     * 
     * @param sql 执行的sql语句
     * @param paraList 参数列表
     * @throws DBException 执行sql DBException
     */
    public abstract void execute(String sql, List<FieldParameter> paraList) throws DBException;

    /**
     * 批量提交sql
     * @param sqlList
     * @throws DBException
     */
    public abstract void executeBatch(List<String> sqlList) throws DBException;
    
    /**
     * 使用PreparedStatement批量插入，不同对象，非依赖型的批量操作，一个对象使用同一条SQL语句
     * 
     * @param sql 
     * @param parameterList a list of fieldParameter lists to execute in batch mode
     * @throws DBException 执行sql DBException
     */
    public abstract void executePrepareBatch(String sql, List<List<FieldParameter>> parameterList) throws DBException;
    
    /**
     * 批量执行不同的对象，执行SQL语句参数的分析类
     * @param sqlParameterList
     * @throws DBException
     */
    public abstract void executePrepareMultiBath(List<SqlParameter> sqlParameterList) throws DBException;
    
    /**
     * 
     * @param typeName
     * @param reader
     * @throws Exception
     */
    public abstract void registerTypeReadHandle(String typeName, ITypeReader<?> reader) throws Exception;
    
    /**
     * 
     * @param SQLType
     * @param writer
     * @throws Exception
     */
    public abstract void registerTypeWriteHandle(int SQLType, ITypeWriter<?> writer) throws Exception;
    
    /**
     * 设置数据库连接池名称
     * @param database 连接池名称
     */
    public abstract void setDatabase(String database);

    /**
     * Implicitly public and abstract like the methods above. Unlike executePrepareMultiBath, which
     * takes SqlParameter items and throws only DBException, this one takes SqlAndFieldParameter
     * items, returns a boolean and may throw any Exception, so callers need a broader catch.
     */
    boolean executePrepareMultiBatch(List<SqlAndFieldParameter> list) throws Exception;
}
