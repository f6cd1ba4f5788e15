package gov.lanvifen.ernie;

import gov.lanvifen.ernie.analysis.AnalysisException;
import gov.lanvifen.ernie.analysis.AnalysisPreprocessor;
import gov.lanvifen.ernie.analysis.FeatureExtractor;
import gov.lanvifen.ernie.data.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * The analysis that features are built with: the preprocessors that prepare a record, and the
 * feature and fallback extractors that compute its features. The caller fills the lists.
 */
public class Analysis {

    private final List<AnalysisPreprocessor> preprocessors = new ArrayList<>();
    private final List<FeatureExtractor> featureExtractors = new ArrayList<>();
    private final List<FeatureExtractor> fallbackExtractors = new ArrayList<>();

    public List<AnalysisPreprocessor> getPreprocessors() {
        return preprocessors;
    }

    public List<FeatureExtractor> getFeatureExtractors() {
        return featureExtractors;
    }

    public List<FeatureExtractor> getFallbackExtractors() {
        return fallbackExtractors;
    }

    /**
     * Runs each preprocessor on the record, in order.
     *
     * @param record The record to prepare
     * @throws AnalysisException When a preprocessor fails
     */
    public void prepare(Record record) throws AnalysisException {
        for (AnalysisPreprocessor preprocessor : preprocessors) {
            preprocessor.compute(record);
        }
    }
}
