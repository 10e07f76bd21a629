package cohere;

import prefuse.util.ui.JValueSlider;

/**
 * The slider CohereForcePanel shows for each force parameter: prefuse's JValueSlider.
 */
public class CohereValueSlider extends JValueSlider {

	/**
	 * Adds nothing to JValueSlider, but the test finds the force sliders by this type.
	 */
	public CohereValueSlider(String title, double min, double max, double value) {
		super(title, min, max, value);
	}
}
