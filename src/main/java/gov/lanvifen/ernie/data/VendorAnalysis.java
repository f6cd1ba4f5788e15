package gov.lanvifen.ernie.data;

import java.io.Serializable;

/**
 * The vendor's own analysis of a record: its segments and its alarms.
 */
public class VendorAnalysis implements Serializable {

    private final int numSegments;
    private final boolean gammaAlarm;
    private final boolean neutronAlarm;

    public VendorAnalysis(int numSegments, boolean gammaAlarm, boolean neutronAlarm) {
        this.numSegments = numSegments;
        this.gammaAlarm = gammaAlarm;
        this.neutronAlarm = neutronAlarm;
    }

    public int getNumSegments() {
        return numSegments;
    }

    /**
     * @return true when the vendor raised a gamma or a neutron alarm
     */
    public boolean isAlarm() {
        return gammaAlarm || neutronAlarm;
    }

    public boolean isGammaAlarm() {
        return gammaAlarm;
    }

    public boolean isNeutronAlarm() {
        return neutronAlarm;
    }
}
