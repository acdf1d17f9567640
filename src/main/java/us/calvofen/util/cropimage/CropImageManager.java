/*
 * Collects crop settings through its setters, then startCropImageActivity copies them into Intent
 * extras and launches the CropImage activity for a result. Settings must be set before that call,
 * since it reads the fields once. The defaults are a 1:1 aspect, 1080 by 1080 output and scaling
 * on. The context is cast to Activity when launching, so it must be one.
 */
package us.calvofen.util.cropimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class CropImageManager {
	private Context context;
	private Uri imageUri;
	private int aspectX;
	private int aspectY;
	private int outputX;
	private int outputY;
	private boolean isScale;
	private int requestCode;
	private boolean isUpdatePartnerPhoto;
	private boolean isUpdateCoverPic;
	private boolean isFromCamera;
	private boolean isUpdateUserPublicImage;
	private boolean isUpdateUserPublicCoverImage;

	public CropImageManager(Context context) {
		this.context = context;
		// Until setRequestCode is called the code stays -1, and Android treats a negative request
		// code as asking for no result.
		this.requestCode = -1;
		
		// default values
		this.aspectX = 1;
		this.aspectY = 1;
		this.outputX = 1080;
		this.outputY = 1080;
		this.isScale = true;
	}
	
	public void startCropImageActivity()
	{		
		Intent intent = new Intent(context, CropImage.class);
		// Both the Uri and its path must be non-null; otherwise only a short Toast is shown and
		// nothing is launched.
		if(imageUri != null && imageUri.getPath() != null ){
			intent.setData(imageUri);
			intent.putExtra("image-path", imageUri.toString());			
			intent.putExtra("scale", isScale());
			intent.putExtra("isFromCamera", isFromCamera());
			intent.putExtra("isUpdateUserPublicImage", isUpdateUserPublicImage());
			intent.putExtra("isUpdateUserPublicCoverImage", isUpdateUserPublicCoverImage());
			// Exactly one of isUpdateCoverPic and isUpdatePartnerPhoto is sent: the cover extra
			// when the cover flag is on, the partner extra otherwise.
			if(isUpdateCoverPic()){
				intent.putExtra("isUpdateCoverPic", isUpdateCoverPic());
				// public cover images use a 2:1 crop
				if(isUpdateUserPublicCoverImage){
					setAspectX(200);
					setAspectY(100);
					setOutputX(1100);
					setOutputY(510);
				}
			} else {
				intent.putExtra("isUpdatePartnerPhoto", isUpdatePartnerPhoto());
			}
			// These are read after the override above, so a public cover launch sends 200, 100,
			// 1100 and 510 instead of the defaults 1, 1, 1080 and 1080.
			intent.putExtra("aspectX", getAspectX());
			intent.putExtra("aspectY", getAspectY());
			intent.putExtra("outputX", getOutputX());
			intent.putExtra("outputY", getOutputY());
			intent.putExtra("return-data", false);
			Activity act = (Activity) context;
			// A finishing activity skips the launch silently, with no Toast.
			if (act != null && !act.isFinishing()) {
				act.startActivityForResult(intent, getRequestCode());
			}
		}
		else{
			Toast.makeText(context, "imageUri or path is NULL", Toast.LENGTH_SHORT).show();
		}
	}
	
	// Getters & Setters
	
	public Uri getImageUri() {
		return imageUri;
	}

	public void setImageUri(Uri imageUri) {
		this.imageUri = imageUri;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}
	
	public int getAspectX() {
		return aspectX;
	}

	public void setAspectX(int aspectX) {
		this.aspectX = aspectX;
	}

	public int getAspectY() {
		return aspectY;
	}

	public void setAspectY(int aspectY) {
		this.aspectY = aspectY;
	}

	public int getOutputX() {
		return outputX;
	}

	public void setOutputX(int outputX) {
		this.outputX = outputX;
	}

	public int getOutputY() {
		return outputY;
	}

	public void setOutputY(int outputY) {
		this.outputY = outputY;
	}

	public boolean isScale() {
		return isScale;
	}

	public void setScale(boolean isScale) {
		this.isScale = isScale;
	}

	public boolean isUpdatePartnerPhoto() {
		return isUpdatePartnerPhoto;
	}

	public void setUpdatePartnerPhoto(boolean isUpdatePartnerPhoto) {
		this.isUpdatePartnerPhoto = isUpdatePartnerPhoto;
	}

	public boolean isUpdateCoverPic() {
		return isUpdateCoverPic;
	}

	public void setUpdateCoverPic(boolean isUpdateCoverPic) {
		this.isUpdateCoverPic = isUpdateCoverPic;
	}

	public boolean isFromCamera() {
		return isFromCamera;
	}

	public void setFromCamera(boolean isFromCamera) {
		this.isFromCamera = isFromCamera;
	}

	public boolean isUpdateUserPublicImage() {
		return isUpdateUserPublicImage;
	}

	public void setUpdateUserPublicImage(boolean isUpdateUserPublicImage) {
		this.isUpdateUserPublicImage = isUpdateUserPublicImage;
	}

	public boolean isUpdateUserPublicCoverImage() {
		return isUpdateUserPublicCoverImage;
	}

	public void setUpdateUserPublicCoverImage(boolean isUpdateUserPublicCoverImage) {
		this.isUpdateUserPublicCoverImage = isUpdateUserPublicCoverImage;
	}
}
