package gov.lanvifen.ernie.data;

import java.io.Serializable;

/**
 * What is known of a vehicle class: its id, its length in metres and its type.
 */
public class VehicleInfo implements Serializable {

    private final int id;
    private final double length;
    private final int vehicleType;

    public VehicleInfo(int id, double length, int vehicleType) {
        this.id = id;
        this.length = length;
        this.vehicleType = vehicleType;
    }

    public int getId() {
        return id;
    }

    public double getLength() {
        return length;
    }

    /**
     * @param property The property to read; VEHICLE_TYPE is the only one
     * @return The property's value
     */
    public int getIntProperty(VehicleProperties property) {
        return vehicleType;
    }
}
