package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;

/**
 * Stand-in for the stream-processing server's descriptor of a property that names a resource file.
 */
public class ResourceFilePropertyDescriptor extends SBPropertyDescriptor {
    public ResourceFilePropertyDescriptor(String propertyName, Class<?> beanClass) throws IntrospectionException {
        super(propertyName, beanClass);
        setValue("resourceFile", Boolean.TRUE);
    }
}
