/*
 * Each draw centre-crops the drawable's bitmap to a square, scales it to the view's smaller side
 * and paints it through a shader as a circle centred in the view. Anything that cannot be cropped
 * that way is drawn by ImageView itself.
 */
package us.calvofen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its bitmap cropped to a circle filling the view's smaller side.
 * Drawables that are not bitmaps are drawn as a plain ImageView would.
 */
public class MLRoundedImageView extends ImageView {

	private static final String TAG = "MLRoundedImageView";

	public MLRoundedImageView(Context context) {
		super(context);
	}

	public MLRoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MLRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int size = Math.min(getWidth(), getHeight());

		// Fall back when there is no bitmap to crop, or when the view has not been sized yet. In
		// that case size is 0 and no empty bitmap is built.
		if (!(drawable instanceof BitmapDrawable) || size == 0
				|| ((BitmapDrawable) drawable).getBitmap() == null) {
			super.onDraw(canvas);
			return;
		}

		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// The offsets centre the square. For example, a 300x200 bitmap gives side 200, an x offset
		// of 50 and a y offset of 0.
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
				(bitmap.getHeight() - side) / 2, side, side);
		Bitmap scaled = Bitmap.createScaledBitmap(square, size, size, true);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

		float radius = size / 2f;
		canvas.save();
		// Shift the origin so the size-by-size circle sits centred in a non-square view.
		// save/restore keeps the shift out of later drawing.
		canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
		canvas.drawCircle(radius, radius, radius, paint);
		canvas.restore();
	}
}
