/*
 * Gathers a record's classification results as named features of the group "classification": each
 * setter stores its argument under a fixed key through the inherited set, and the builder tests
 * read these keys back from printed rows.
 */
package gov.lanvifen.ernie.tools.results;

import gov.lanvifen.ernie.analysis.FeatureGroup;

/**
 * The "classification" group: the record's alarms, vehicle and whether it is irregular or
 * emitting.
 */
public class ClassificationInfo extends FeatureGroup {

    public ClassificationInfo() {
        super("classification");
    }

    /**
     * Takes an int where the alarms take booleans; the builder tests read it back as "0" or "1",
     * as they do isEmitting.
     */
    public void setIrregularscan(int irregularscan) {
        set("irregularscan", irregularscan);
    }

    public void setAlarm(boolean alarm) {
        set("alarm", alarm);
    }

    public void setGammaAlarm(boolean gammaAlarm) {
        set("gammaAlarm", gammaAlarm);
    }

    public void setNeutronAlarm(boolean neutronAlarm) {
        set("neutronAlarm", neutronAlarm);
    }

    public void setVehicleType(int vehicleType) {
        set("vehicleType", vehicleType);
    }

    public void setVehicleCorrelation(double vehicleCorrelation) {
        set("vehicleCorrelation", vehicleCorrelation);
    }

    public void setMotionCorrelation(double motionCorrelation) {
        set("motionCorrelation", motionCorrelation);
    }

    public void setAlignmentError(double alignmentError) {
        set("alignmentError", alignmentError);
    }

    public void setIsEmitting(int isEmitting) {
        set("isEmitting", isEmitting);
    }
}
