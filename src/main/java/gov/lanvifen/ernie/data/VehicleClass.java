package gov.lanvifen.ernie.data;

import java.io.Serializable;

/**
 * A class that the vehicle classifier can give a record.
 */
public class VehicleClass implements Serializable {

    private final VehicleInfo info;

    public VehicleClass(VehicleInfo info) {
        this.info = info;
    }

    public VehicleInfo getInfo() {
        return info;
    }
}
