package com.melnodor.sb;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the stream-processing server's schema: an ordered list of typed fields. Its name
 * is not kept: nothing here reads it.
 */
public class Schema {
    private final List<Field> fields;

    public Schema(String name, Field... fields) {
        this.fields = Arrays.asList(fields);
    }

    public List<Field> getFields() {
        return fields;
    }

    public boolean hasField(String fieldName) {
        return fields.stream().anyMatch(field -> field.getName().equals(fieldName));
    }

    public Field getField(String fieldName) throws TupleException {
        return fields.stream().filter(field -> field.getName().equals(fieldName)).findFirst()
                .orElseThrow(() -> new TupleException(String.format("Schema has no field '%s'", fieldName)));
    }

    public Tuple createTuple() {
        return new Tuple(this);
    }

    /**
     * A field of a schema.
     */
    public static class Field {
        private final String name;
        private final CompleteDataType completeDataType;

        public Field(String name, CompleteDataType completeDataType) {
            this.name = name;
            this.completeDataType = completeDataType;
        }

        public String getName() {
            return name;
        }

        public DataType getDataType() {
            return completeDataType.getDataType();
        }

        public CompleteDataType getCompleteDataType() {
            return completeDataType;
        }
    }
}
