package com.melnodor.sb;

/**
 * Stand-in for the stream-processing server's data types: one instance a type, each with the
 * lower-case name that schemas and decision table headers spell it with.
 */
public enum DataType {
    BLOB("blob"),
    BOOL("bool"),
    DOUBLE("double"),
    INT("int"),
    LONG("long"),
    STRING("string"),
    TIMESTAMP("timestamp"),
    LIST("list"),
    TUPLE("tuple");

    private final String typeName;

    DataType(String typeName) {
        this.typeName = typeName;
    }

    public String getName() {
        return typeName;
    }

    /**
     * @return the type of the given name, or null when no type has that name
     */
    public static DataType forName(String name) {
        for (DataType type : values()) {
            if (type.typeName.equals(name)) {
                return type;
            }
        }
        return null;
    }
}
