/*
 * Pairs one SQL string with its ordered bind parameters. The batch methods of
 * DefaultDatabaseAccess prepare each pair in turn, and toString supplies the SQL text for their
 * failure messages.
 */
package com.teltator.sql;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * SQL语句及其参数列表的封装类
 */
public class SqlParameter {

    /** SQL语句 */
    private String sql;

    /** SQL语句的参数列表 */
    private List<FieldParameter> paraList;

    /**
     * 默认构造函数
     */
    public SqlParameter() {
    }

    /**
     * 构造函数
     * 
     * @param sql SQL语句
     * @param paraList 参数列表
     */
    public SqlParameter(String sql, List<FieldParameter> paraList) {
        // Keeps the caller's list itself rather than a copy, so later changes to that list show
        // through.
        this.sql = sql;
        this.paraList = paraList;
    }

    /**
     * getter method
     * 
     * @see SqlParameter#sql
     * @return the sql
     */
    public String getSql() {
        return sql;
    }

    /**
     * setter method
     * 
     * @see SqlParameter#sql
     * @param sql the sql to set
     */
    public void setSql(String sql) {
        this.sql = sql;
    }

    /**
     * getter method
     * 
     * @see SqlParameter#paraList
     * @return the paraList
     */
    public List<FieldParameter> getParaList() {
        return paraList;
    }

    /**
     * setter method
     * 
     * @see SqlParameter#paraList
     * @param paraList the paraList to set
     */
    public void setParaList(List<FieldParameter> paraList) {
        this.paraList = paraList;
    }

    @Override
    public String toString() {
        // 每个参数的toString以换行结尾
        StringBuffer buf = new StringBuffer();
        buf.append(sql).append(SystemUtils.LINE_SEPARATOR);
        // A null separator joins the items with nothing between them. A null paraList makes join
        // return null, which the buffer appends as "null".
        buf.append(StringUtils.join(paraList, null));
        return buf.toString();
    }
}
