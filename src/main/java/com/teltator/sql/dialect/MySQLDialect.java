/*
 * Maps two SQL type codes to type names and appends limit placeholders to queries. The offset form
 * is used because offsets are reported as supported.
 */
package com.teltator.sql.dialect;

import java.sql.Types;

public class MySQLDialect extends Dialect {

    public MySQLDialect(){
        this.registerColumnType(Types.TINYINT,   "Int");

        this.registerColumnType(Types.LONGVARCHAR,      "String");
    }

    /**
     * 获取限制结果集数据的sql语句的处理
     * @param sql
     * @return
     */
    @Override
    public String getLimitString(String sql) {
        // Yields, for example, "select * from t limit ?, ?"; in MySQL the first placeholder is the
        // offset and the second is the row count.
        return new StringBuffer(sql.length() + 20).append(sql).append(
            supportsLimitOffset() ? " limit ?, ?" : " limit ?").toString();
    }

    /**
     * 支持偏移量的offset功能
     * @return
     */
    @Override
    public boolean supportsLimitOffset() {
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
