package com.github.talvero.easyjdbc;

public interface ColumnConvert {

    /**
     * The return value is cast to javaType (its wrapper for a primitive) and handed to the setter,
     * so it must be an instance of that type.
     */
    Object convert(String dbType, Class<?> javaType, Object data, String fieldName);
}
