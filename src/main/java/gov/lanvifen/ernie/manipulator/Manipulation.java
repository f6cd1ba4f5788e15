package gov.lanvifen.ernie.manipulator;

import gov.lanvifen.ernie.analysis.FeatureGroup;

/**
 * The "manipulation" group: where a source was injected, in metres behind the vehicle's front,
 * and the intensity that was injected.
 */
public class Manipulation extends FeatureGroup {

    /**
     * @param compact true for a point source at px1, false for a source spread from px1 to px2
     * @param px1 The source's position, or the start of its span
     * @param px2 The end of a distributed source's span
     * @param intensity The injected intensity
     */
    public Manipulation(boolean compact, double px1, double px2, double intensity) {
        super("manipulation");
        set("injectCompact", compact);
        if (compact) {
            set("compactPx", px1);
        } else {
            set("distributedPx1", px1);
            set("distributedPx2", px2);
        }
        set("intensity", intensity);
    }

    public boolean isInjectCompact() {
        return (Boolean) get("injectCompact");
    }

    public double getCompactPx() {
        return (Double) get("compactPx");
    }

    public double getDistributedPx1() {
        return (Double) get("distributedPx1");
    }

    public double getDistributedPx2() {
        return (Double) get("distributedPx2");
    }
}
