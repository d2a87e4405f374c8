package com.melnodor.sb.decisiontable;

/**
 * Custom checked Exception type to be thrown on decision table load time errors. 
 *
 */
public class DecisionTableLoadException extends Exception {

    /**
     * Exceptions are Serializable. Keeping this value fixed lets serialized instances of this
     * class be read back, so change it only when the serialized form changes incompatibly.
     */
    private static final long serialVersionUID = 5515170733950290994L;
    
    /**
     * Construct a DecisionTableLoadException with the specified detail message.
     * @param message - The detail message of the exception.
     */
    public DecisionTableLoadException(String message) {
        super(message);
    }
    
    /**
     * Construct a DecisionTableLoadException with the specified detail message and nested 
     * exception.
     * @param message - The detail message of the exception.
     * @param cause - The nested exception.
     */
    public DecisionTableLoadException(String message, Throwable cause) {
        super(message, cause);
    }

}
