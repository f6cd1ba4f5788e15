/*
 * Sums a record's gamma samples and takes their maximum as the grossCounts group.
 */
package gov.lanvifen.ernie.analysis;

import gov.lanvifen.ernie.data.Record;

import java.util.Arrays;

/**
 * The "grossCounts" features: the total and the peak of a record's gamma counts.
 */
public class GrossCountsExtractor implements FeatureExtractor {

    @Override
    public String getName() {
        return "grossCounts";
    }

    @Override
    public FeatureGroup compute(Record record) throws AnalysisException {
        double[] gamma = record.getGamma();
        // Without this check, max() would have no value and getAsDouble would throw.
        if (gamma.length == 0) {
            throw new AnalysisException("No gamma samples");
        }
        FeatureGroup features = newFeatures();
        // The example's 50 samples of 100 + i % 7 total 5147, with a peak of 106.
        features.set("total", Arrays.stream(gamma).sum());
        features.set("peak", Arrays.stream(gamma).max().getAsDouble());
        return features;
    }
}
