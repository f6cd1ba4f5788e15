package gov.lanvifen.ernie.data;

import java.io.Serializable;

/**
 * How well the vehicle's measured motion fits its passage through the lane.
 */
public class VehicleMotion implements Serializable {

    private final double correlation;
    private final double alignmentError;

    public VehicleMotion(double correlation, double alignmentError) {
        this.correlation = correlation;
        this.alignmentError = alignmentError;
    }

    public double getCorrelation() {
        return correlation;
    }

    public double getAlignmentError() {
        return alignmentError;
    }
}
