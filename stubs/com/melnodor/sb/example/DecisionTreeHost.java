package com.melnodor.sb.example;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.decisiontable.DecisionTree;
import com.melnodor.sb.operator.Operator;

/**
 * Example host, standing in for the stream-processing server's part: it creates a DecisionTree,
 * sets its decision table file (and log level) from the arguments, gives input port 0 the
 * Applicant schema and starts it.
 *
 * Usage: DecisionTreeHost decisionTableFile [logLevel]
 */
public class DecisionTreeHost {
    public static void main(String[] args) throws Exception {
        DecisionTree operator = new DecisionTree();
        operator.setDecisionTableFileName(args[0]);
        if (args.length > 1) {
            operator.setLogLevel(Operator.LogLevel.valueOf(args[1]));
        }
        operator.setInputSchema(0, new Schema("Applicant",
                new Schema.Field("Name", CompleteDataType.forString()),
                new Schema.Field("Age", CompleteDataType.forInt())));
        operator.init();
    }
}
