/*
 * Gathers where a record was measured as features of the group "segment", each setter storing its
 * argument under a fixed key; the builder tests read foldName, dataSourceId and rpmId back.
 */
package gov.lanvifen.ernie.tools.results;

import gov.lanvifen.ernie.analysis.FeatureGroup;

/**
 * The "segment" group: the fold and where the record was measured.
 */
public class SegmentInfo extends FeatureGroup {

    public SegmentInfo() {
        super("segment");
    }

    public void setFoldName(String foldName) {
        set("foldName", foldName);
    }

    public void setNumSegments(int numSegments) {
        set("numSegments", numSegments);
    }

    public void setDataSourceId(int dataSourceId) {
        set("dataSourceId", dataSourceId);
    }

    public void setRpmId(int rpmId) {
        set("rpmId", rpmId);
    }

    public void setSecondary(boolean secondary) {
        set("secondary", secondary);
    }
}
