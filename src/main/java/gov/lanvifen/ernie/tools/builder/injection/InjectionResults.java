package gov.lanvifen.ernie.tools.builder.injection;

import gov.lanvifen.ernie.manipulator.Manipulation;
import gov.lanvifen.ernie.manipulator.ManipulationResult;

/**
 * What an injection gave: the manipulated record and its manipulation, or, when the
 * manipulation was rejected, why.
 */
public class InjectionResults {
	public ManipulationResult result;
	public Manipulation manipulation;
	public boolean goodManipulation;
	public String errorMessage;
}
