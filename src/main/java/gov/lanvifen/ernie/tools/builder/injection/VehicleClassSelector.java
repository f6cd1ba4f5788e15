/*
 * Picks random vehicle classes for synthetic records. The constructor finds the VehicleClassifier
 * among the analysis preprocessors and keeps only the classes that match an optional vehicle type
 * and a length range. draw() then returns one kept class with uniform probability.
 */
package gov.lanvifen.ernie.tools.builder.injection;

import gov.lanvifen.ernie.analysis.AnalysisPreprocessor;
import gov.lanvifen.ernie.analysis.VehicleClassifier;
import gov.lanvifen.ernie.data.VehicleClass;
import gov.lanvifen.ernie.data.VehicleInfo;
import gov.lanvifen.ernie.data.VehicleProperties;
import gov.lanvifen.ernie.tools.builder.FeatureBuilder;

import java.util.ArrayList;
import java.util.Random;

class VehicleClassSelector {
	ArrayList<VehicleClass> classes = new ArrayList<>();

	VehicleClassSelector(FeatureBuilder builder, int vehicleType, double minLength, double maxLength) {
		VehicleClassifier vc = null;
		// If more than one preprocessor is a VehicleClassifier, the last one in the list is used.
		for (AnalysisPreprocessor prep : builder.getAnalysis().getPreprocessors()) {
			if (prep instanceof VehicleClassifier)
				vc = (VehicleClassifier) prep;
		}

		if (vc == null) {
			throw new RuntimeException("Unable to find vehicle classifier");
		}

		for (VehicleClass cls : vc.getVehicleClasses()) {
			VehicleInfo info = cls.getInfo();
			// A vehicleType of -1 disables the type filter, so every type is accepted.
			if (vehicleType != -1) {
				if (info.getIntProperty(VehicleProperties.VEHICLE_TYPE) != vehicleType) {
					continue;
				}
			}
			// Both bounds are inclusive. With min 5 and max 10, a length of 10 is kept and a
			// length of 10.1 is skipped.
			if (info.getLength() < minLength || info.getLength() > maxLength) {
				continue;
			}

			classes.add(cls);
		}

		// An empty list would make draw() fail, because Random.nextInt(0) throws
		// IllegalArgumentException. Failing here reports the length range instead.
		if (classes.isEmpty()) {
			throw new RuntimeException(
					"Unable to find vehicle classes for synthetic records. No vehicle classes fall within the desired min length: " + minLength + " and desired max length: " + maxLength);
		}
	}

	public VehicleClass draw(Random rand) {
		// Each kept class is equally likely. A Random with the same seed yields the same sequence
		// of classes.
		int index = rand.nextInt(classes.size());
		return classes.get(index);
	}
}
