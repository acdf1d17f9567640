package us.calvofen.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A memo ("Memo") moment of a day group in LBMoments: "id" is the moment id and "data" the
 * item JSON. The item type is fixed by the class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LBMemoMoment extends LBMoment {

	public LBMemoMoment() {
		setItemType(LBMoments.ITEM_TYPE_MEMO);
	}
}
