package gov.lanvifen.ernie.tools.builder.injection;

import gov.lanvifen.ernie.data.Record;
import gov.lanvifen.ernie.manipulator.Manipulation;
import gov.lanvifen.ernie.manipulator.ManipulationException;

import java.util.Random;
import java.util.logging.Logger;

/**
 * Injects an extracted source, the net counts of a real one, into a copy of a record.
 */
public class ExtractionInjector {
	private final Logger logger;
	private final Random rand;

	public ExtractionInjector(Logger logger, Random rand) {
		this.logger = logger;
		this.rand = rand;
	}

	/**
	 * Adds the profile, times the efficiency shift, at an offset drawn so that it fits. The
	 * record passed in is left as it is.
	 *
	 * @return The results, with a compact manipulation at the profile's centre
	 * @throws ManipulationException When the profile is longer than the record
	 */
	public InjectionResults doInjection(Record record, ExtractionManipulationGenerator generator, double efficiencyShift) throws ManipulationException {
		double[] profile = generator.profile;
		Record copy = Injector.copy(record);
		double[] gamma = copy.getGamma();
		if (profile.length > gamma.length) {
			throw new ManipulationException("Extracted source of " + profile.length + " samples is longer than the record's " + gamma.length);
		}
		int offset = rand.nextInt(gamma.length - profile.length + 1);
		double total = 0;
		for (int i = 0; i < profile.length; i++) {
			gamma[offset + i] += profile[i] * efficiencyShift;
			total += profile[i] * efficiencyShift;
		}
		double centre = (offset + (profile.length - 1) / 2.0) * Record.SAMPLE_TIME * copy.getVelocity();
		return Injector.accepted(copy, new Manipulation(true, centre, centre, total), logger);
	}
}
