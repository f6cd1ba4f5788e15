package gov.lanvifen.ernie.analysis;

import gov.lanvifen.ernie.data.Record;

/**
 * A step that prepares a record before its features are computed.
 */
public interface AnalysisPreprocessor {

    void compute(Record record) throws AnalysisException;
}
