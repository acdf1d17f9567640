package us.calvofen.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An event ("Event") moment of a day group in LBMoments: "id" is the moment id and "data" the
 * item JSON. The item type is fixed by the class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LBDateMoment extends LBMoment {

	public LBDateMoment() {
		setItemType(LBMoments.ITEM_TYPE_EVENT);
	}
}
