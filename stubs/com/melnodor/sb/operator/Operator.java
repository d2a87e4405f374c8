package com.melnodor.sb.operator;

import com.melnodor.sb.Schema;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the stream-processing server's operator base class: what the server gives an
 * operator (its logger, the schemas of its input ports, its resource files) and the init() that the
 * server calls at start-up. Resource files are looked up from the working directory.
 */
public abstract class Operator {
    /**
     * The log levels that an operator's property sheet offers.
     */
    public enum LogLevel {
        ERROR, WARN, INFO, DEBUG, TRACE
    }

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final Map<Integer, Schema> inputSchemas = new HashMap<>();

    public Logger getLogger() {
        return logger;
    }

    public Schema getInputSchema(int port) {
        return inputSchemas.get(port);
    }

    /**
     * Called by the server, before init(), with the schema of each input port.
     */
    public void setInputSchema(int port, Schema schema) {
        inputSchemas.put(port, schema);
    }

    public InputStream getResourceFileAsStream(String fileName) throws IOException {
        return new FileInputStream(fileName);
    }

    public void init() throws Exception {
    }
}
