package gov.lanvifen.ernie.analysis;

import gov.lanvifen.ernie.data.Record;
import gov.lanvifen.ernie.data.VehicleClass;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives a record the vehicle class whose length lies nearest the vehicle's length. A record with
 * no class within the maximum distance gets no class and the fault "No vehicle class".
 */
public class VehicleClassifier implements AnalysisPreprocessor {

    private final double maxDistance;
    private final List<VehicleClass> vehicleClasses = new ArrayList<>();

    /**
     * @param maxDistance The largest difference in metres between a vehicle's and its class's
     * length
     */
    public VehicleClassifier(double maxDistance) {
        this.maxDistance = maxDistance;
    }

    public List<VehicleClass> getVehicleClasses() {
        return vehicleClasses;
    }

    @Override
    public void compute(Record record) {
        VehicleClass nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (VehicleClass vehicleClass : vehicleClasses) {
            double distance = Math.abs(vehicleClass.getInfo().getLength() - record.getVehicleLength());
            if (distance < nearestDistance) {
                nearest = vehicleClass;
                nearestDistance = distance;
            }
        }
        if (nearestDistance > maxDistance) {
            record.setVehicleClass(null, 0);
            record.addFault("No vehicle class");
        } else {
            record.setVehicleClass(nearest, nearestDistance);
        }
    }
}
