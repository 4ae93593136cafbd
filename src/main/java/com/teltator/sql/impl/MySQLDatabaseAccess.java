/*
 * Runs a list of dependent statements in one transaction with the MySQL dialect. A statement
 * flagged for it saves its generated key in generatedKeysMap under its flag, upper-cased. A later
 * parameter marked as bound holds that flag name and is replaced by the saved key before binding.
 * The map is instance state that every run on this instance shares, and it is cleared in finally
 * so keys from one run are not kept for the next.
 */
package com.teltator.sql.impl;

import com.teltator.sql.FieldParameter;
import com.teltator.sql.MySQLParameter;
import com.teltator.sql.dialect.MySQLDialect;
import com.teltator.sql.exception.DBException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MySQLDatabaseAccess<T> extends DefaultDatabaseAccess<T>{
    
    /** 存放Generated Keys */
    protected Map<String, Object> generatedKeysMap = new HashMap<String, Object>();

    /**
     * 构造函数，使用MySQL方言
     */
    public MySQLDatabaseAccess() {
        this.dialect = new MySQLDialect();
    }

    /**
     * 下一个SQL语句依赖上一个SQL语句
     */
    public void executePrepareMultiBathDependent(List<MySQLParameter> sqlParameterList) throws DBException {
        Connection conn = this.getConnection();
        // Declared outside the loop so that finally can release the statement in use when a
        // failure interrupts the loop; finished statements are closed inside it.
        PreparedStatement pstmt = null;

        // All statements share one transaction, so an SQLException or a failed binding in any of
        // them rolls back the whole list.
        try {
            // 设置自动提交为false
            conn.setAutoCommit(false);
            // 循环执行所有数据
            for (MySQLParameter parameter : sqlParameterList) {
                // 创建PreparedStatement
                // RETURN_GENERATED_KEYS is needed for getGeneratedKeys to read the key afterwards.
                pstmt = this.getPreparedStatement(conn, parameter.getSql(), Statement.RETURN_GENERATED_KEYS);
                // 绑定数据
                try {
                    // Must run after the earlier statements have executed, because bound
                    // parameters look up keys those statements saved.
                    this.bindFieldParameterDependent(conn, pstmt, parameter.getParaList());
                } catch (DBException e) {
                    // This DBException is caught by the outer catch below, so a binding failure
                    // also rolls back the whole list.
                    throw new DBException(join("绑定参数到PreparedStatement对象失败", parameter.toString()), e);
                }
                // 执行SQL
                pstmt.executeUpdate();
                
                // Only flagged statements store a key, and the flag names it for later statements;
                // a repeated flag overwrites the earlier key.
                if(parameter.isHasGeneratedKeys()){
                    // 保存GENERATED_KEYS
                    Object obj = this.getGeneratedKeys(pstmt);

                    // 设置GeneratedKeys
                    this.setGeneratedKey(parameter.getGeneratedKeyFlag(), obj);
                }
                
                // 关闭PreparedStatement
                this.closeStatement(pstmt);
            }
            // 执行提交
            conn.commit();
            // 设置自动提交为true
            conn.setAutoCommit(true);
        } catch (SQLException | DBException e) {
            // Rollback is skipped when auto-commit is on, as when the first setAutoCommit call
            // itself failed.
            try {
                // 自动提交为false，执行回滚
                if (!conn.getAutoCommit()) {
                    conn.rollback();
                }
            } catch (SQLException ee) {
                // If rollback fails, this exception, with the rollback error as its cause, is the
                // one thrown.
                throw new DBException(join("执行回滚操作失败", StringUtils.join(sqlParameterList, null)), ee);
            }
            // The parameters are joined into the message with no separator between them.
            throw new DBException(join("执行批量操作失败", StringUtils.join(sqlParameterList, null)), e);
        } finally {
            // 清空本次保存的Generated Keys
            this.clearGeneratedKeysMap();
            // 恢复自动提交，清空类型handler，关闭PreparedStatement并释放连接
            this.release(conn, pstmt);
        }
    }

    /**
     * Binds the parameters in list order, swapping each bound parameter's key name for the saved
     * key.
     */
    protected void bindFieldParameterDependent(Connection conn, PreparedStatement pstmt, List<FieldParameter> paraList) throws DBException {
        for (FieldParameter parameter : paraList) {
            // 获取值
            Object value = parameter.getValue();

            // 绑定的参数以其值为key取之前保存的Generated Key
            if(parameter.isBind()){
                // A name that was never saved yields null, and null is then bound as the value.
                value = this.getGeneratedKey(value.toString());
            }

            // The value is passed separately because the FieldParameter still holds the key name,
            // not the key.
            this.bindFieldParameter(conn, pstmt, parameter, value);
        }
    }
    
    /**
     * 清空存放GeneratedKeysMap
     */
    protected void clearGeneratedKeysMap() {
        if (!generatedKeysMap.isEmpty()) {
            generatedKeysMap.clear();
        }
    }
    
    /**
     * 设置Generated Keys
     * 
     * @param key
     * @param generatedKeys
     */
    protected void setGeneratedKey(String key, Object generatedKeys) {
        // Keys are upper-cased both here and in lookup, so flags and names match whatever their
        // case.
        this.generatedKeysMap.put(StringUtils.upperCase(key), generatedKeys);
    }

    /**
     * 找出Generated Keys
     * 
     * @param key
     * @return
     */
    protected Object getGeneratedKey(String key) {
        key = StringUtils.upperCase(key);
        if(this.generatedKeysMap.containsKey(key)){
            return this.generatedKeysMap.get(key);
        }
        // Returns null both for a missing name and for a key stored as null.
        return null;
    }
}
