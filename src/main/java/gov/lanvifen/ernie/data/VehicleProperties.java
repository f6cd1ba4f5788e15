package gov.lanvifen.ernie.data;

/**
 * The integer properties of a vehicle class.
 */
public enum VehicleProperties {
    VEHICLE_TYPE
}
