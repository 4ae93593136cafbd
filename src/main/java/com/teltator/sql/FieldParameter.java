package com.teltator.sql;

import com.teltator.sql.dialect.OracleDialect;
import com.teltator.sql.exception.DBException;

import org.apache.commons.lang.SystemUtils;

/**
 * SQL语句中参数对象的封装类
 */
public class FieldParameter {

    /** 参数在SQL语句中的顺序 */
    private int index;

    /** 参数的值 */
    private Object value;

    /** 参数对应的SQL类型 */
    private int type;

    /** 判断是否绑定了值 */
    private boolean isBind;

    /**
     * 构造函数
     * 
     * @param index 参数在SQL语句中的顺序
     * @param value 参数的值
     * @param type 和参数类型相应的sql类型
     */
    public FieldParameter(int index, Object value, int type) {
        // Without isBind, the value is bound as given rather than looked up as a generated-key
        // name.
        this(index, value, type, false);
    }

    /**
     * 构造函数
     * 
     * @param index  参数在SQL语句中的顺序
     * @param value    值
     * @param type 类型
     * @param isBind 是否绑定了值
     */
    public FieldParameter(int index, Object value, int type, boolean isBind) {
        // The index goes straight to the PreparedStatement setters, so it counts from 1.
        this.index = index;
        this.value = value;
        this.type = type;
        this.isBind = isBind;
    }

    /**
     * getter method
     * 
     * @see FieldParameter#index
     * @return the index
     */
    public int getIndex() {
        return index;
    }

    /**
     * getter method
     * 
     * @see FieldParameter#value
     * @return the value
     */
    public Object getValue() {
        return value;
    }

    /**
     * getter method
     * 
     * @see FieldParameter#type
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * getter method
     * 
     * @see FieldParameter#isBind
     * @return the isBind
     */
    public boolean isBind() {
        return isBind;
    }

    @Override
    public String toString() {
        OracleDialect dialect = new OracleDialect();
        StringBuffer buf = new StringBuffer();
        buf.append("[");
        buf.append(index).append(", ");
        // An unmapped type only prints a stack trace. Its entry is left out and the rest still
        // prints.
        try {
            buf.append(dialect.getReflectType(type)).append(", ");
        } catch (DBException e) {
            e.printStackTrace();
        }
        buf.append(value).append(", ");
        buf.append(isBind);
        buf.append("]");
        // The trailing line separator puts each parameter of a joined list on its own line.
        buf.append(SystemUtils.LINE_SEPARATOR);
        return buf.toString();
    }
}
