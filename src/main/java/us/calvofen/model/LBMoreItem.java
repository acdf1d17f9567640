package us.calvofen.model;

/**
 * One row of the "more" page. The item type is the row's index (0 photos, 1 notes, 2 dates,
 * 3 lists, 4 scratch cards, 5 feedback, 6 avatar) and the image name is a drawable name.
 */
public class LBMoreItem {

	/**
	 * Number of rows on the "more" page, item types 0 to 6.
	 */
	private static final int COUNT = 7;

	private int itemType;
	private String title;
	private String imageName;

	public LBMoreItem(int itemType, String title, String imageName) {
		this.itemType = itemType;
		this.title = title;
		this.imageName = imageName;
	}

	public static int getCount() {
		return COUNT;
	}

	public int getItemType() {
		return itemType;
	}

	public String getTitle() {
		return title;
	}

	public String getImageName() {
		return imageName;
	}
}
