/*
 * Holds a minimum distance together with the span X1 to X2 of an already placed source, for use
 * when another source is placed. The second constructor reads that span from a Manipulation. A
 * compact source gives a zero-width span, and a distributed source gives its two end positions.
 * The second synthetic injection in TaskInstantiate receives one of these.
 */
package gov.lanvifen.ernie.tools.builder.injection;

import gov.lanvifen.ernie.manipulator.Manipulation;

public class MinimumSeparation {
	private double minimumDistance;
	private double previousX1;
	private double previousX2;
	
	public MinimumSeparation(double min, double X1, double X2) {
		this.minimumDistance = min;
		this.previousX1 = X1;
		this.previousX2 = X2;
	}

	public MinimumSeparation(double min, Manipulation manip) {
		// A compact source occupies a single position.
		double X1, X2;
		if (manip.isInjectCompact()) {
			X1 = X2 = manip.getCompactPx();
		} else {
			// Both end positions are copied as given. No order between X1 and X2 is enforced here.
			X1 = manip.getDistributedPx1();
			X2 = manip.getDistributedPx2();
		}
		this.minimumDistance = min;
		this.previousX1 = X1;
		this.previousX2 = X2;
	}
	
	public double getMinimumDistance() {
		return minimumDistance;
	}
	public void setMinimumDistance(double minimumDistance) {
		this.minimumDistance = minimumDistance;
	}
	public double getPreviousX1() {
		return previousX1;
	}
	public void setPreviousX1(double previousX1) {
		this.previousX1 = previousX1;
	}
	public double getPreviousX2() {
		return previousX2;
	}
	public void setPreviousX2(double previousX2) {
		this.previousX2 = previousX2;
	}
}
