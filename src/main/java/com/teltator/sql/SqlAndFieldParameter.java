/*
 * Adds nothing to SqlParameter and only gives executePrepareMultiBatch its own element type, which
 * DefaultDatabaseAccess copies into a SqlParameter list.
 */
package com.teltator.sql;

import java.util.List;

/**
 * SQL语句及其参数列表，供IDatabaseAccess#executePrepareMultiBatch使用
 */
public class SqlAndFieldParameter extends SqlParameter {

    /**
     * 构造函数
     * 
     * @param sql SQL语句
     * @param paraList 参数列表
     */
    public SqlAndFieldParameter(String sql, List<FieldParameter> paraList) {
        super(sql, paraList);
    }
}
