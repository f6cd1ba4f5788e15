package gov.lanvifen.ernie.tools.builder.injection;

import gov.lanvifen.ernie.data.LaneImpl;
import gov.lanvifen.ernie.data.Record;
import gov.lanvifen.ernie.data.VehicleClass;
import gov.lanvifen.ernie.manipulator.Manipulation;
import gov.lanvifen.ernie.manipulator.ManipulationResult;
import gov.lanvifen.ernie.tools.builder.FeatureBuilder;

import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Injects a synthetic source into a copy of a record. Sample i lies i * SAMPLE_TIME * velocity
 * metres behind the vehicle's front; a point source of intensity I at px adds
 * I * efficiencyShift * SAMPLE_TIME / (h * h + (x - px)^2) to it, h being half the lane's width.
 */
public class Injector {
	private final FeatureBuilder builder;
	private final Logger logger;
	private final Random rand;

	public Injector(FeatureBuilder builder, Logger logger, Random rand) {
		this.builder = builder;
		this.logger = logger;
		this.rand = rand;
	}

	/**
	 * Draws the source and, where asked, the vehicle and velocity, and adds the source's counts.
	 * The record passed in is left as it is.
	 *
	 * @param separation The span of an earlier source that this one must keep away from, or null
	 * @return The results; a source too close to the earlier one is rejected
	 */
	public InjectionResults doInjection(Record record, ManipulationGenerator generator, MinimumSeparation separation, double efficiencyShift) {
		Record copy = copy(record);
		if (generator.isAlterVehicle()) {
			double[] limits = generator.vehicleLengthLimits;
			VehicleClass vehicleClass = new VehicleClassSelector(builder, generator.vehicleType, limits[0], limits[1]).draw(rand);
			copy.setVehicleLength(vehicleClass.getInfo().getLength());
		}
		if (generator.isAlterVelocity()) {
			copy.setVelocity(uniform(generator.velocityLimits[0], generator.velocityLimits[1]));
		}
		double intensity = uniform(generator.minIntensity, generator.maxIntensity) * efficiencyShift;
		double a = uniform(0, copy.getVehicleLength());
		double b = generator.compact ? a : uniform(0, copy.getVehicleLength());
		double x1 = Math.min(a, b);
		double x2 = Math.max(a, b);

		if (separation != null && Math.max(x1 - separation.getPreviousX2(), separation.getPreviousX1() - x2) < separation.getMinimumDistance()) {
			InjectionResults results = new InjectionResults();
			results.errorMessage = String.format("Source at %.2f to %.2f m lies within %.2f m of the previous source", x1, x2, separation.getMinimumDistance());
			return results;
		}

		// A distributed source is spread evenly over ten points from x1 to x2.
		int points = generator.compact ? 1 : 10;
		double h = ((LaneImpl) copy.getLane()).getLaneWidth() / 2;
		double[] gamma = copy.getGamma();
		for (int k = 0; k < points; k++) {
			double px = x1 + k * (x2 - x1) / 9;
			for (int i = 0; i < gamma.length; i++) {
				double x = i * Record.SAMPLE_TIME * copy.getVelocity();
				gamma[i] += intensity / points * Record.SAMPLE_TIME / (h * h + (x - px) * (x - px));
			}
		}
		return accepted(copy, new Manipulation(generator.compact, x1, x2, intensity), logger);
	}

	private double uniform(double min, double max) {
		return min + rand.nextDouble() * (max - min);
	}

	/**
	 * A copy of the record with its own gamma counts, velocity and vehicle length, the parts an
	 * injection changes. Its vehicle class and faults are left to the next preparation.
	 */
	static Record copy(Record record) {
		return new Record((LaneImpl) record.getLane(), record.getVendorAnalysis(), record.getVehicleMotion(), record.getGamma().clone(), record.getVelocity(), record.getVehicleLength());
	}

	/**
	 * The results of an accepted injection.
	 */
	static InjectionResults accepted(Record copy, Manipulation manipulation, Logger logger) {
		logger.log(Level.FINE, "Injected {0}", manipulation);
		InjectionResults results = new InjectionResults();
		results.result = new ManipulationResult(copy);
		results.manipulation = manipulation;
		results.goodManipulation = true;
		return results;
	}
}
