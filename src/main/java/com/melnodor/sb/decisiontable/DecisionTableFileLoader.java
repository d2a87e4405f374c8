package com.melnodor.sb.decisiontable;

import com.melnodor.sb.Schema;
import com.melnodor.sb.decisiontable.models.DecisionTable;
import com.melnodor.sb.operator.Operator;

import java.io.InputStream;

/**
 * Interface definition for DecisionTableFileLoader types. A DecisionTableFileLoader implementation
 * is expected to be operator specific (i.e., associated with a single DecisionTree instance).
 */
public interface DecisionTableFileLoader
{
    /**
     * Called by a DecisionTree operator instance to load and parse a decision table from some
     * properly initialized implementation specific source such as a file or the StreamBase Artifact
     * Management system.
     * 
     * @param inputStream The input stream supplied by the invoking operator.
     * @param invokingOperator The operator that has invoked this loader.
     * @param conditionSchema The condition schema for the operator using this loader.
     * @param actionSchema The action schema for the operator using this loader.
     * @return A configured DecisionTable implementation.
     * @throws Exception On errors during loading.
     */
    public DecisionTable load(InputStream inputStream, Operator invokingOperator,
             Schema conditionSchema, Schema actionSchema) throws Exception;

}
