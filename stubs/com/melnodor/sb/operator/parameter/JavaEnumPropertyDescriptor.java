package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;

/**
 * Stand-in for the stream-processing server's descriptor of a property that takes one of an enum's
 * constants.
 */
public class JavaEnumPropertyDescriptor extends SBPropertyDescriptor {
    public JavaEnumPropertyDescriptor(String propertyName, Class<?> beanClass, Class<? extends Enum<?>> enumClass)
            throws IntrospectionException {
        super(propertyName, beanClass);
        setValue("enumValues", enumClass.getEnumConstants());
    }
}
