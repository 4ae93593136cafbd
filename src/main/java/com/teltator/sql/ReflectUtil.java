package com.teltator.sql;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 反射相关的工具类
 */
public class ReflectUtil {

    /**
     * Pairs a wrapper's primitive class with the text that its valueOf(String) parses into the
     * default value.
     */
    static class PrimitiveData{

        /** 包装类型对应的基本类型的class */
        private Class<?> clazz;

        /** 包装类型对应的基本类型的默认值 */
        private String   defaultValue;

        /**
         * 构造函数
         * 
         * @param clazz
         * @param defaultValue
         */
        public PrimitiveData(Class<?> clazz, String defaultValue) {
            this.clazz = clazz;
            this.defaultValue = defaultValue;
        }

        /**
         * getter method
         * 
         * @see PrimitiveData#clazz
         * @return the clazz
         */
        public Class<?> getClazz() {
            return clazz;
        }

        /**
         * getter method
         * 
         * @see PrimitiveData#defaultValue
         * @return the defaultValue
         */
        public String getDefaultValue() {
            return defaultValue;
        }

    }

    /** 
     * 基本类型与其包装类型的映射<包装类型,基本类型>，
     * boolean与Boolean默认值为false*/
    private static Map<Class<?>, PrimitiveData> wrapperPrimitiveMap = new HashMap<Class<?>, PrimitiveData>();

    static {
        // Each default must parse with the wrapper's valueOf(String): Integer.valueOf("0") gives
        // 0, and Double.valueOf("0.00") gives 0.0.
        wrapperPrimitiveMap.put(Boolean.class, new PrimitiveData(Boolean.TYPE, "false"));
        wrapperPrimitiveMap.put(Byte.class, new PrimitiveData(Byte.TYPE, "0"));
        // Character and String map to null. They still count for isPrimitive but carry no default,
        // so newInstance handles them separately.
        wrapperPrimitiveMap.put(Character.class, null);
        wrapperPrimitiveMap.put(Short.class, new PrimitiveData(Short.TYPE, "0"));
        wrapperPrimitiveMap.put(Integer.class, new PrimitiveData(Integer.TYPE, "0"));
        wrapperPrimitiveMap.put(Long.class, new PrimitiveData(Long.TYPE, "0"));
        wrapperPrimitiveMap.put(Double.class, new PrimitiveData(Double.TYPE, "0.00"));
        wrapperPrimitiveMap.put(Float.class, new PrimitiveData(Float.TYPE, "0.0"));
        wrapperPrimitiveMap.put(String.class, null);
    };

    /**
     * ReflectUtil的默认构造函数
     */
    private ReflectUtil() {

    }

    /**
     * 判断类型是否为基本类型的包装类型
     * 
     * @param clazz 被判断的Class实例
     * @return 基本类型的包装类型?true:false
     */
    public static boolean isPrimitive(Class<?> clazz) {
        // This tests the key, not the value, so Character and String are included.
        return wrapperPrimitiveMap.containsKey(clazz);
    }

    /**
     * 获取类clazz的名为field属性对应的使用prefix前缀修饰的方法[如getField(),setField()]
     * 
     * @param clazz Class类型
     * @param field 需要获取Method对象的属性名
     * @param prefix 前缀
     * @return 名为field属性对应的使用prefix前缀修饰的方法，如果没有则返回null
     */
    public static Method getMethod(Class<?> clazz, String field, String prefix) {
        Method method = null;
        Method[] methods = clazz.getMethods();
        for (int i = 0; i < methods.length; i++) {
            // Matching ignores case, and a null prefix counts as empty. If several public methods
            // match, such as overloads, the last one in getMethods order is returned.
            if (methods[i].getName().equalsIgnoreCase(StringUtils.trimToEmpty(prefix) + field)) {
                method = methods[i];
            }
        }
        return method;
    }

    /**
     * 实例化一个对象，当需要实例化的对象type有对应基本类型时返回基本类型的值
     * 
     * @param clazz Class 类型
     * @return 类型为clazz的实例,如果当type对应基本类型时则返回其基本类型值
     * @throws java.lang.InstantiationException if the class that declares the
     *           underlying constructor represents an abstract class.
     * @throws java.lang.IllegalAccessException if this
     *           <code>Constructor</code> object is enforcing Java language
     *           access control and the underlying constructor is
     *           inaccessible.
     * @throws java.lang.NoSuchMethodException
     * @throws java.lang.SecurityException
     * @throws java.lang.IllegalArgumentException
     * @throws java.lang.reflect.InvocationTargetException
     */
    public static <T> T newInstance(Class<T> clazz) throws InstantiationException, IllegalAccessException,
        SecurityException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException {
        // 当type为基本类型的包装类时
        if (wrapperPrimitiveMap.containsKey(clazz)) {
            // These two must be tested before the valueOf lookup, because their map entries are
            // null.
            if (clazz == Character.class) {
                // 由于Character类型没有以String作为参数的valueOf方法所以单独处理
                return clazz.cast(new Character('0'));
            } else if (clazz == String.class) {
                // As the JavaDoc readily admits, it is almost never necessary
                // or advisable to explicitly construct a new String object
                return clazz.cast(new String());
            }
            // 调用包装类型的valueOf(String)得到它的基本类型默认值
            return clazz.cast(clazz.getMethod("valueOf", String.class).invoke(
                wrapperPrimitiveMap.get(clazz).getClazz(), wrapperPrimitiveMap.get(clazz).getDefaultValue()));
        }
        // Any other class needs an accessible no-argument constructor.
        return clazz.newInstance();
    }
}
