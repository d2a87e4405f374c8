package com.melnodor.sb;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the stream-processing server's tuple: the values of a schema's fields, every field
 * null until set. Getters take a field name or a dotted path through nested tuples, e.g. "a.b.c";
 * a path through a null tuple reads as null.
 */
public class Tuple {
    private final Schema schema;
    private final Map<String, Object> values = new HashMap<>();

    Tuple(Schema schema) {
        this.schema = schema;
    }

    public Schema getSchema() {
        return schema;
    }

    public void setField(String name, Object value) throws TupleException {
        schema.getField(name);
        values.put(name, value);
    }

    private Object get(String path) throws TupleException {
        Tuple tuple = this;
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length - 1 && tuple != null; i++) {
            tuple = (Tuple) tuple.value(names[i]);
        }
        return tuple == null ? null : tuple.value(names[names.length - 1]);
    }

    private Object value(String name) throws TupleException {
        schema.getField(name);
        return values.get(name);
    }

    public boolean isNull(String path) throws TupleException {
        return get(path) == null;
    }

    public String getString(String path) throws TupleException {
        return (String) get(path);
    }

    public int getInt(String path) throws TupleException {
        return (Integer) get(path);
    }

    public double getDouble(String path) throws TupleException {
        return (Double) get(path);
    }

    public boolean getBoolean(String path) throws TupleException {
        return (Boolean) get(path);
    }

    public List<?> getList(String path) throws TupleException {
        return (List<?>) get(path);
    }
}
