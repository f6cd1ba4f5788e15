package gov.lanvifen.ernie.analysis;

import gov.lanvifen.ernie.data.Record;

/**
 * Computes a named group of features from a prepared record.
 */
public interface FeatureExtractor {

    String getName();

    FeatureGroup compute(Record record) throws AnalysisException;

    /**
     * @return An empty group named after this extractor
     */
    default FeatureGroup newFeatures() {
        return new FeatureGroup(getName());
    }
}
