package gov.lanvifen.ernie.tools.builder.injection;

/**
 * A synthetic source to inject: compact (one point) or distributed, with its intensity limits,
 * and whether the injection also alters the record's velocity or vehicle.
 */
public class ManipulationGenerator {
	final boolean compact;
	final double minIntensity;
	final double maxIntensity;
	double[] velocityLimits;
	int vehicleType;
	double[] vehicleLengthLimits;

	public ManipulationGenerator(boolean compact, double minIntensity, double maxIntensity) {
		this.compact = compact;
		this.minIntensity = minIntensity;
		this.maxIntensity = maxIntensity;
	}

	/**
	 * The injected record's velocity is drawn uniformly within the limits.
	 */
	public void setAlterVelocity(double min, double max) {
		velocityLimits = new double[] { min, max };
	}

	/**
	 * The injected record's vehicle becomes one of the vehicle classes of this type (-1: any)
	 * whose length lies within the limits.
	 */
	public void setAlterVehicle(int vehicleType, double minLength, double maxLength) {
		this.vehicleType = vehicleType;
		vehicleLengthLimits = new double[] { minLength, maxLength };
	}

	public boolean isAlterVelocity() {
		return velocityLimits != null;
	}

	public boolean isAlterVehicle() {
		return vehicleLengthLimits != null;
	}
}
