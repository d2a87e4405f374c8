package com.melnodor.sb;

/**
 * Stand-in for the stream-processing server's complete data type: a data type together with the
 * element type of a list or the schema of a tuple.
 */
public class CompleteDataType {
    private final DataType dataType;
    private final CompleteDataType elementType;
    private final Schema schema;

    private CompleteDataType(DataType dataType, CompleteDataType elementType, Schema schema) {
        this.dataType = dataType;
        this.elementType = elementType;
        this.schema = schema;
    }

    public static CompleteDataType forSimpleType(DataType dataType) {
        return new CompleteDataType(dataType, null, null);
    }

    public static CompleteDataType forString() {
        return forSimpleType(DataType.STRING);
    }

    public static CompleteDataType forInt() {
        return forSimpleType(DataType.INT);
    }

    public static CompleteDataType forBoolean() {
        return forSimpleType(DataType.BOOL);
    }

    public static CompleteDataType forDouble() {
        return forSimpleType(DataType.DOUBLE);
    }

    public static CompleteDataType forTuple(Schema schema) {
        return new CompleteDataType(DataType.TUPLE, null, schema);
    }

    public static CompleteDataType forList(CompleteDataType elementType) {
        return new CompleteDataType(DataType.LIST, elementType, null);
    }

    public DataType getDataType() {
        return dataType;
    }

    public CompleteDataType getElementType() {
        return elementType;
    }

    public Schema getSchema() {
        return schema;
    }

    /**
     * @return the type's name, with the element type of a list in brackets, e.g. "list(int)"
     */
    public String toHumanString() {
        return elementType == null ? dataType.getName() : dataType.getName() + "(" + elementType.toHumanString() + ")";
    }
}
