package us.calvofen.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A photo ("Photo") moment of a day group in LBMoments: "id" is the moment id and "data" the
 * item JSON. The item type is fixed by the class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LBPhotoMoment extends LBMoment {

	public LBPhotoMoment() {
		setItemType(LBMoments.ITEM_TYPE_PHOTO);
	}
}
