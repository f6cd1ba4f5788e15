package gov.lanvifen.ernie.tools.builder.injection;

/**
 * A real source to inject: its net counts per sample, extracted from a measurement.
 */
public class ExtractionManipulationGenerator {
	final double[] profile;

	public ExtractionManipulationGenerator(double[] profile) {
		this.profile = profile;
	}
}
