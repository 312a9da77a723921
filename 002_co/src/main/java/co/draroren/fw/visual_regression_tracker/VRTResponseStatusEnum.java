package co.draroren.fw.visual_regression_tracker;

/**
 * Two outcomes of a visual regression tracker response.
 */
public enum VRTResponseStatusEnum {
	OK, UNRESOLVED

}
