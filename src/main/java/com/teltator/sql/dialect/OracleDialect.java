/*
 * Pages results by appending an offset/fetch clause with two placeholders to the caller's query.
 */
package com.teltator.sql.dialect;

public class OracleDialect extends Dialect {

    /**
     * 获取限制结果集数据的sql语句的处理
     * @param sql
     * @return
     */
    @Override
    public String getLimitString(String sql) {
        // The caller binds the offset first, then the row count, as with MySQLDialect.
        return new StringBuffer(sql.length() + 40).append(sql).append(
            " offset ? rows fetch next ? rows only").toString();
    }

    /**
     * 支持偏移量的offset功能
     * @return
     */
    @Override
    public boolean supportsLimitOffset() {
        // Because this is true, queryPreparePage binds both the offset and the row count, not the
        // count alone.
        return true;
    }

    /**
     * 支持limit
     * @return
     */
    @Override
    public boolean supportsLimit() {
        return true;
    }
}
