package gov.lanvifen.ernie.data;

import java.io.Serializable;

/**
 * A lane with the width, in metres, that injected sources are seen across.
 */
public class LaneImpl implements Lane, Serializable {

    private final int siteId;
    private final int laneId;
    private final boolean secondary;
    private double laneWidth;

    public LaneImpl(int siteId, int laneId, boolean secondary, double laneWidth) {
        this.siteId = siteId;
        this.laneId = laneId;
        this.secondary = secondary;
        this.laneWidth = laneWidth;
    }

    @Override
    public int getSiteId() {
        return siteId;
    }

    @Override
    public int getLaneId() {
        return laneId;
    }

    @Override
    public boolean isSecondary() {
        return secondary;
    }

    public double getLaneWidth() {
        return laneWidth;
    }

    public void setLaneWidth(double laneWidth) {
        this.laneWidth = laneWidth;
    }

    /**
     * Scales the lane's current width.
     *
     * @param factor The factor the width is multiplied by
     */
    public void setLaneWidthFactor(double factor) {
        laneWidth *= factor;
    }
}
