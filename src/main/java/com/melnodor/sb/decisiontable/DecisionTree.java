/*
 * Loads a decision table into an operator when it starts. init sets the operator's log level, then
 * picks a loader by the lower-cased ending of decisionTableFileName. It reads the file through
 * getResourceFileAsStream, uses input port 0's schema as the condition schema, and keeps the
 * result in decisionTable. The other fields are bean properties with plain getters and setters.
 * init reads only decisionTableFileName and logLevel, so both must be set before it runs, along
 * with the input schema.
 */
package com.melnodor.sb.decisiontable;

import com.melnodor.sb.decisiontable.models.DecisionTable;
import com.melnodor.sb.operator.Operator;

import java.io.InputStream;

import org.slf4j.Logger;

import ch.qos.logback.classic.Level;

/**
 * The DecisionTree operator. At start-up it loads the decision table file named by its
 * decisionTableFileName property, through the loader for the file's ending. Its properties are
 * described for the property sheet by DecisionTreeBeanInfo.
 */
public class DecisionTree extends Operator {
    /**
     * Longest string written to a log line whole; longer ones are cut by trucateLoggedString.
     */
    private static final int MAX_LOGGED_STRING_LENGTH = 2000;

    /**
     * Each of these sixteen fields backs one bean property through the get/is and set pair of the
     * same name below; the property test counts exactly sixteen, so adding or removing a pair
     * changes that count.
     */
    private boolean loadFromAMS;
    private boolean useADS;
    private String amsServerHostName;
    private int amsServerPortNumber;
    private String amsServerUsername;
    private boolean amsServerSecureChannel;
    private String amsServerPassword;
    private String amsProjectName;
    private String amsDecisionTablePath;
    private String amsDecisionTableVersion;
    private String decisionTableFileName;
    private String domainModelFileName;
    /**
     * INFO applies when the property is never set, because init always applies this level to the
     * logger.
     */
    private LogLevel logLevel = LogLevel.INFO;
    private boolean emitNonMatchingTuples;
    private boolean excludeRuleFromOutputTuple;
    private boolean adsRequiredOnStartup;

    /**
     * The table loaded by init().
     */
    DecisionTable decisionTable;

    /**
     * Shortens a long string, such as a whole decision table file, for a log line.
     */
    public static String trucateLoggedString(String s) {
        // Strings of up to 2000 characters come back unchanged; a null argument fails here with
        // NullPointerException.
        if (s.length() <= MAX_LOGGED_STRING_LENGTH) {
            return s;
        }
        // For a 2500-character string this keeps the first 2000 characters and appends '... (500
        // more characters)'.
        return String.format("%s... (%d more characters)", s.substring(0, MAX_LOGGED_STRING_LENGTH), s.length() - MAX_LOGGED_STRING_LENGTH);
    }

    /**
     * Sets this operator's logger to the configured log level, then loads the decision table file
     * with the input port's schema as the condition schema.
     */
    @Override
    public void init() throws Exception {
        // The superclass setup runs before the logger is read and the table is loaded.
        super.init();
        // The logger must be a logback classic Logger or the cast below fails; the LogLevel
        // constant's name is handed to logback's Level.toLevel, which maps it by name.
        Logger logger = getLogger();
        ((ch.qos.logback.classic.Logger) logger).setLevel(Level.toLevel(logLevel.name()));

        // Lower-casing makes the ending test ignore case, so 'Applicants.JSON' still goes to the
        // JSON loader; a null file name fails here with NullPointerException.
        String fileName = decisionTableFileName.toLowerCase();
        DecisionTableFileLoader loader;
        if (fileName.endsWith(".json")) {
            loader = new JSONLoader(logger);
        } else if (fileName.endsWith(".xls") || fileName.endsWith(".xlsx")) {
            loader = new ExcelLoader(logger);
        } else {
            // Every other ending, such as '.sbdt', falls through to the XML loader, so a file in
            // an unknown format is parsed as XML.
            loader = new XMLLoader(logger);
        }

        // try-with-resources closes the stream whether load returns or throws; a loader exception
        // propagates out of init and decisionTable keeps its earlier value.
        try (InputStream stream = getResourceFileAsStream(decisionTableFileName)) {
            decisionTable = loader.load(stream, this, getInputSchema(0), null);
        }
        // The table's toString gives a header line plus one indented line per column and rule, so
        // this log entry spans several lines.
        logger.info("Loaded decision table {}:\n{}", decisionTableFileName, decisionTable);
    }

    public boolean isLoadFromAMS() { return loadFromAMS; }
    public void setLoadFromAMS(boolean loadFromAMS) { this.loadFromAMS = loadFromAMS; }

    public boolean isUseADS() { return useADS; }
    public void setUseADS(boolean useADS) { this.useADS = useADS; }

    public String getAmsServerHostName() { return amsServerHostName; }
    public void setAmsServerHostName(String amsServerHostName) { this.amsServerHostName = amsServerHostName; }

    public int getAmsServerPortNumber() { return amsServerPortNumber; }
    public void setAmsServerPortNumber(int amsServerPortNumber) { this.amsServerPortNumber = amsServerPortNumber; }

    public String getAmsServerUsername() { return amsServerUsername; }
    public void setAmsServerUsername(String amsServerUsername) { this.amsServerUsername = amsServerUsername; }

    public boolean isAmsServerSecureChannel() { return amsServerSecureChannel; }
    public void setAmsServerSecureChannel(boolean amsServerSecureChannel) { this.amsServerSecureChannel = amsServerSecureChannel; }

    public String getAmsServerPassword() { return amsServerPassword; }
    public void setAmsServerPassword(String amsServerPassword) { this.amsServerPassword = amsServerPassword; }

    public String getAmsProjectName() { return amsProjectName; }
    public void setAmsProjectName(String amsProjectName) { this.amsProjectName = amsProjectName; }

    public String getAmsDecisionTablePath() { return amsDecisionTablePath; }
    public void setAmsDecisionTablePath(String amsDecisionTablePath) { this.amsDecisionTablePath = amsDecisionTablePath; }

    public String getAmsDecisionTableVersion() { return amsDecisionTableVersion; }
    public void setAmsDecisionTableVersion(String amsDecisionTableVersion) { this.amsDecisionTableVersion = amsDecisionTableVersion; }

    public String getDecisionTableFileName() { return decisionTableFileName; }
    public void setDecisionTableFileName(String decisionTableFileName) { this.decisionTableFileName = decisionTableFileName; }

    public String getDomainModelFileName() { return domainModelFileName; }
    public void setDomainModelFileName(String domainModelFileName) { this.domainModelFileName = domainModelFileName; }

    public LogLevel getLogLevel() { return logLevel; }
    public void setLogLevel(LogLevel logLevel) { this.logLevel = logLevel; }

    public boolean isEmitNonMatchingTuples() { return emitNonMatchingTuples; }
    public void setEmitNonMatchingTuples(boolean emitNonMatchingTuples) { this.emitNonMatchingTuples = emitNonMatchingTuples; }

    public boolean isExcludeRuleFromOutputTuple() { return excludeRuleFromOutputTuple; }
    public void setExcludeRuleFromOutputTuple(boolean excludeRuleFromOutputTuple) { this.excludeRuleFromOutputTuple = excludeRuleFromOutputTuple; }

    public boolean isAdsRequiredOnStartup() { return adsRequiredOnStartup; }
    public void setAdsRequiredOnStartup(boolean adsRequiredOnStartup) { this.adsRequiredOnStartup = adsRequiredOnStartup; }
}
