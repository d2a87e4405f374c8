/*
 * Describes the Studio property sheet for the DecisionTree operator by returning one descriptor
 * per configurable field, each bound to DecisionTree.class by the field name held in the constants
 * below. The same constants can be used wherever code needs the property names, so the sheet and
 * that code agree on one spelling. The settings fall into three groups: reaching the decision
 * table through the AMS, loading it from local resource files, and general output and logging
 * behaviour. The class holds no state, and its one method builds the descriptor array.
 */
package com.melnodor.sb.decisiontable;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * This class defines the StreamBase Studio GUI property sheet parameters that configure the
 * DecisionTree operator. The parameters defined here are associated with the name of the fields in
 * the companion DecisionTree implementation class and the operator must define accessor methods for
 * each of these parameters.
 */
public class DecisionTreeBeanInfo extends SBSimpleBeanInfo
{
    // GUI parameter and field names
    public static final String LOAD_FROM_AMS_PROPERTY_NAME = "loadFromAMS";
    /**
     * Name of the flag that routes AMS loading through the Artifact Distribution Service; its
     * description ties it to decision tables loaded from the AMS.
     */
    public static final String USE_ADS_PROPERTY_NAME = "useADS";
    /**
     * This constant and the six after it name the AMS connection and artifact settings: host,
     * port, username, secure channel, password, project and artifact path and version. Their
     * descriptions say they apply only when loading from the AMS.
     */
    public static final String AMS_SERVER_HOST_NAME_PARAM_NAME = "amsServerHostName";
    public static final String AMS_SERVER_PORT_NUMBER_PARAM_NAME = "amsServerPortNumber";
    public static final String AMS_SERVER_USERNAME_PARAM_NAME = "amsServerUsername";
    public static final String AMS_SERVER_SECURE_CHANNEL_PARAM_NAME = "amsServerSecureChannel";
    public static final String AMS_SERVER_PASSWORD_PARAM_NAME = "amsServerPassword";
    public static final String AMS_PROJECT_NAME_PARAM_NAME = "amsProjectName";
    public static final String AMS_DECISION_TABLE_PATH_PARAM_NAME = "amsDecisionTablePath";
    public static final String AMS_DECISION_TABLE_VERSION_PARAM_NAME = "amsDecisionTableVersion";
    /**
     * Names of the local-file alternatives to AMS loading; their descriptors are
     * ResourceFilePropertyDescriptor rather than plain SBPropertyDescriptor.
     */
    public static final String DECISION_TABLE_NAME_PROPERTY_NAME = "decisionTableFileName";
    public static final String DOMAIN_MODEL_FILE_NAME_PROPERTY_NAME = "domainModelFileName";
    /**
     * Names the switch that, per its description, emits a tuple with null rule and action fields
     * when no rule matches an input tuple.
     */
    public static final String EMIT_NON_MATCHING_TUPLES_PROPERTY_NAME = "emitNonMatchingTuples";
    public static final String EXCLUDE_RULE_FROM_OUTPUT_TUPLE_PROPERTY_NAME = "excludeRuleFromOutputTuple";
    /**
     * Unlike the other constants, this name has no PROPERTY_NAME or PARAM_NAME suffix, but its
     * value is still the operator field name, like the others.
     */
    public static final String ADS_REQUIRED_ON_STARTUP = "adsRequiredOnStartup";

    /**
     * Builds a new array on each call, and its entries come back in the order they are written.
     * Every entry is marked optional, so the property sheet requires none of them, even the AMS
     * connection fields that AMS loading needs. The IntrospectionException in the signature lets a
     * failure while building any descriptor propagate to the caller.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
    {
        // The choice of descriptor type sets each field's kind: ResourceFilePropertyDescriptor for
        // the two file names, JavaEnumPropertyDescriptor tied to Operator.LogLevel for logLevel,
        // and plain SBPropertyDescriptor for the rest. The logLevel name is written inline here
        // and not declared as a constant. Some display names start with four spaces, which sets
        // them apart from the unindented entries.
        return new SBPropertyDescriptor[]{
                // AMS properties for loading the decision table
                new SBPropertyDescriptor(LOAD_FROM_AMS_PROPERTY_NAME, DecisionTree.class)
                        .displayName("Load from AMS")
                        .description("If checked, the decision table is loaded from the AMS")
                        .optional(),
                new SBPropertyDescriptor(USE_ADS_PROPERTY_NAME, DecisionTree.class)
                        .displayName("Use Artifact Distrubution Service")
                        .description("If checked, use the Artifact Distribution Service to load " +
                                        "decision tables from the AMS")
                        .optional(),
                new SBPropertyDescriptor(AMS_SERVER_HOST_NAME_PARAM_NAME, DecisionTree.class)
                        .displayName("    Host Name")
                        .description(
                                "When loading from the AMS, the AMS server host name or IP address")
                        .optional(),
                new SBPropertyDescriptor(AMS_SERVER_PORT_NUMBER_PARAM_NAME, DecisionTree.class)
                        .displayName("    Port Number")
                        .description("When loading from the AMS, the AMS server port number")
                        .optional(),
                new SBPropertyDescriptor(AMS_SERVER_SECURE_CHANNEL_PARAM_NAME, DecisionTree.class)
                        .displayName("    Secure Channel")
                        .description(
                                "When loading from the AMS, if checked a secure (SSL) channel is used")
                        .optional(),
                new SBPropertyDescriptor(AMS_SERVER_USERNAME_PARAM_NAME, DecisionTree.class)
                        .displayName("    Username")
                        .description("When loading from the AMS, the AMS server username")
                        .optional(),
                new SBPropertyDescriptor(AMS_SERVER_PASSWORD_PARAM_NAME, DecisionTree.class)
                        .displayName("    Password")
                        .description("When loading from the AMS, the AMS server password")
                        .optional(),
                new SBPropertyDescriptor(AMS_PROJECT_NAME_PARAM_NAME, DecisionTree.class)
                        .displayName("    Project Name")
                        .description("When loading from the AMS, the AMS project name")
                        .optional(),
                new SBPropertyDescriptor(AMS_DECISION_TABLE_PATH_PARAM_NAME, DecisionTree.class)
                        .displayName("    Decision Table Path")
                        .description(
                                "When loading from the AMS, the decision table artifact path")
                        .optional(),
                new SBPropertyDescriptor(AMS_DECISION_TABLE_VERSION_PARAM_NAME, DecisionTree.class)
                        .displayName("    Decision Table Version")
                        .description(
                                "When loading from the AMS, the decision table artifact version")
                        .optional(),

                // Local file properties
                new ResourceFilePropertyDescriptor(DECISION_TABLE_NAME_PROPERTY_NAME,
                        DecisionTree.class).displayName("Decision Table File").description(
                        "The name of the decision table file to load at start-up").optional(),
                new ResourceFilePropertyDescriptor(
                        DOMAIN_MODEL_FILE_NAME_PROPERTY_NAME, DecisionTree.class).displayName(
                        "Domain Model File").description(
                        "The name of the domain model file to load at start-up").optional(),

                // Property for log level
                new JavaEnumPropertyDescriptor("logLevel", DecisionTree.class,
                        Operator.LogLevel.class).optional().displayName("Log Level").description(
                        "The log level used by this operator. Operates independently of " +
                        "the top-level StreamBase log level value."),
                new SBPropertyDescriptor(EMIT_NON_MATCHING_TUPLES_PROPERTY_NAME, DecisionTree.class)
                    .displayName("    Emit non-matching tuples")
                    .description("When no rules match an input tuple, " +
                                    "emit a output tuple with null rule and action fields")
                    .optional(),
                new SBPropertyDescriptor(EXCLUDE_RULE_FROM_OUTPUT_TUPLE_PROPERTY_NAME, DecisionTree.class)
                    .displayName("    Include rule in outuput tuple")
                    .description("Include a field in the output tuple containg the rule that matched the input tuple ")
                    .optional(),
                new SBPropertyDescriptor(ADS_REQUIRED_ON_STARTUP, DecisionTree.class)
                    .displayName("Required On Startup")
                    .description("If enabled, the Artifact Distribution Service waits " +
                                        "for the Decision Table to be loaded from the AMS before resuming startup.")
                    .optional()
            };
    }
}
