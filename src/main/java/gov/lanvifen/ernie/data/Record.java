package gov.lanvifen.ernie.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A real scan record: the gamma counts of a vehicle's passage through a lane, what the vendor made
 * of it, and what the analysis's preparation found (the vehicle class and the faults).
 */
public class Record implements Serializable {

    /**
     * Seconds per gamma sample.
     */
    public static final double SAMPLE_TIME = 0.1;

    private final LaneImpl lane;
    private final VendorAnalysis vendorAnalysis;
    private final VehicleMotion vehicleMotion;
    private final double[] gamma;
    private double velocity;
    private double vehicleLength;
    private VehicleClass vehicleClass;
    private double vehicleDistance;
    private final List<String> faults = new ArrayList<>();

    /**
     * Constructor
     *
     * @param lane The lane the record was measured in
     * @param vendorAnalysis The vendor's analysis
     * @param vehicleMotion The vehicle's motion, or null
     * @param gamma Gamma counts per sample
     * @param velocity The vehicle's velocity in metres per second
     * @param vehicleLength The vehicle's length in metres
     */
    public Record(LaneImpl lane, VendorAnalysis vendorAnalysis, VehicleMotion vehicleMotion, double[] gamma, double velocity, double vehicleLength) {
        this.lane = lane;
        this.vendorAnalysis = vendorAnalysis;
        this.vehicleMotion = vehicleMotion;
        this.gamma = gamma;
        this.velocity = velocity;
        this.vehicleLength = vehicleLength;
    }

    /**
     * @return true when the record has faults
     */
    public boolean bad() {
        return !faults.isEmpty();
    }

    public List<String> getBadReasons() {
        return faults;
    }

    public List<String> getFaults() {
        return faults;
    }

    /**
     * Adds a fault, once: a record prepared again does not repeat it.
     *
     * @param fault The fault's description
     */
    public void addFault(String fault) {
        if (!faults.contains(fault)) {
            faults.add(fault);
        }
    }

    public void clearFaults() {
        faults.clear();
    }

    public Lane getLane() {
        return lane;
    }

    public VendorAnalysis getVendorAnalysis() {
        return vendorAnalysis;
    }

    public VehicleMotion getVehicleMotion() {
        return vehicleMotion;
    }

    public double[] getGamma() {
        return gamma;
    }

    public double getVelocity() {
        return velocity;
    }

    public void setVelocity(double velocity) {
        this.velocity = velocity;
    }

    public double getVehicleLength() {
        return vehicleLength;
    }

    public void setVehicleLength(double vehicleLength) {
        this.vehicleLength = vehicleLength;
    }

    public VehicleClass getVehicleClass() {
        return vehicleClass;
    }

    /**
     * @return The vehicle class's info, or null without a class
     */
    public VehicleInfo getVehicleInfo() {
        return vehicleClass == null ? null : vehicleClass.getInfo();
    }

    /**
     * @return How far the vehicle's length lies from its class's length
     */
    public double getVehicleDistance() {
        return vehicleDistance;
    }

    /**
     * @param vehicleClass The class, or null for none
     * @param distance How far the vehicle's length lies from the class's length
     */
    public void setVehicleClass(VehicleClass vehicleClass, double distance) {
        this.vehicleClass = vehicleClass;
        this.vehicleDistance = distance;
    }
}
