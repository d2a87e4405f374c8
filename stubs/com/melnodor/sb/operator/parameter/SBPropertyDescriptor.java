package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * Stand-in for the stream-processing server's property descriptor: binds a property to the
 * operator's accessors, and throws IntrospectionException when the operator has none.
 */
public class SBPropertyDescriptor extends PropertyDescriptor {
    public SBPropertyDescriptor(String propertyName, Class<?> beanClass) throws IntrospectionException {
        super(propertyName, beanClass);
    }

    public SBPropertyDescriptor displayName(String displayName) {
        setDisplayName(displayName);
        return this;
    }

    public SBPropertyDescriptor description(String description) {
        setShortDescription(description);
        return this;
    }

    /**
     * Marks the property as one that may be left unset.
     */
    public SBPropertyDescriptor optional() {
        setValue("optional", Boolean.TRUE);
        return this;
    }
}
