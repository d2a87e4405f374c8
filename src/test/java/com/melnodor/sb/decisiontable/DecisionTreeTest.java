/*
 * Tests DecisionTree end to end. start builds an operator, gives it a file name and a two-field
 * input schema, and runs init; the test then reads the loaded table from the package-visible
 * decisionTable field. A second test inspects the bean properties through Introspector.
 */
package com.melnodor.sb.decisiontable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.operator.Operator;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DecisionTreeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static DecisionTree start(String decisionTableFileName) throws Exception {
        DecisionTree operator = new DecisionTree();
        operator.setDecisionTableFileName(decisionTableFileName);
        // init passes input port 0's schema to the loader, so it must be set before init is
        // called.
        operator.setInputSchema(0, new Schema("Applicant",
                new Schema.Field("Name", CompleteDataType.forString()),
                new Schema.Field("Age", CompleteDataType.forInt())));
        operator.init();
        return operator;
    }

    @Test
    public void initLoadsTheTableThroughTheLoaderForItsEnding() throws Exception {
        // The upper-case ending checks that init lower-cases the name before choosing the JSON
        // loader.
        File json = folder.newFile("Applicants.JSON");
        Files.write(json.toPath(), JSONLoaderTest.TABLE.getBytes());
        assertTrue(start(json.getPath()).decisionTable.toString().startsWith("DecisionTable [version=2, name=Applicants, folder=credit,"));

        // The sample table at the project's root, read by the XML loader.
        assertTrue(start("Applicant_Simple.sbdt").decisionTable.toString().startsWith("DecisionTable [version=1.0, name=Applicant_Simple,"));
    }

    @Test
    public void propertySheetBindsEveryPropertyToTheOperator() throws Exception {
        Map<String, PropertyDescriptor> properties = Arrays.stream(Introspector.getBeanInfo(DecisionTree.class).getPropertyDescriptors())
                .collect(Collectors.toMap(PropertyDescriptor::getName, Function.identity()));
        // Sixteen matches the operator's sixteen property fields; the display name comes from
        // DecisionTreeBeanInfo, not from the field name.
        assertEquals(16, properties.size());
        assertEquals("Decision Table File", properties.get(DecisionTreeBeanInfo.DECISION_TABLE_NAME_PROPERTY_NAME).getDisplayName());
        // logLevel's type is the Operator.LogLevel enum, and the port number is a primitive int.
        assertEquals(Operator.LogLevel.class, properties.get("logLevel").getPropertyType());
        assertEquals(int.class, properties.get(DecisionTreeBeanInfo.AMS_SERVER_PORT_NUMBER_PARAM_NAME).getPropertyType());
    }
}
