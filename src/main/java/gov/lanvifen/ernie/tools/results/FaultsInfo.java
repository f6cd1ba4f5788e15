package gov.lanvifen.ernie.tools.results;

import gov.lanvifen.ernie.analysis.FeatureGroup;

/**
 * The faults of a record and the feature extractors that failed on it.
 */
public class FaultsInfo extends FeatureGroup {

    public static final String FAULTS_INFO_DESCRIPTION = "faults";

    /**
     * @param description The group's name
     */
    public FaultsInfo(String description) {
        super(description);
    }

    public void setFoldName(String foldName) {
        set("foldName", foldName);
    }

    public void setRecordFaults(String recordFaults) {
        set("recordFaults", recordFaults);
    }

    public void setFailedFeatureExtractors(String failedFeatureExtractors) {
        set("failedFeatureExtractors", failedFeatureExtractors);
    }
}
