/*
 * Draws an overlay color on a transparent surface kept above the window and erases it along the
 * user's finger strokes, so what lies beneath shows through like a scratch card. Touch events
 * build a list of paths. A render thread repeatedly locks the canvas and calls onDraw, which fills
 * the overlay and clears each path with a round stroke. The touch handler, the render thread and
 * resetView all synchronize on the surface holder, so the path list never changes in the middle of
 * a frame. Scratched length is summed per move, and past a threshold the coupon is marked revealed
 * and sent to the server once.
 */
package us.calvofen.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;

import us.calvofen.LBApplication;
import us.calvofen.model.Coupon;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class LBScratchSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "LBScratchSurfaceView";
	private final int DEFAULT_COLOR = 0xFFAAAAAA;

	private ScratchViewThread mThread;

	private int mOverlayColor;
	private Paint mOverlayPaint;

	private Context mContext;
	List<Point> mPointTouchedList = new ArrayList<Point>();
	/**
	 * Strokes in touch order: each ACTION_DOWN adds one, and every frame redraws all of them, so
	 * the list only grows until resetView clears it.
	 */
	List<Path> mPathList = new ArrayList<Path>();

	private boolean mIsScratchable = true;
	private boolean mIsAntiAlias = false;

	/**
	 * Stroke width in pixels for erasing, and also half the distance a finger must move before a
	 * stroke starts drawing.
	 */
	private int mRevealSize;
	private Path path;
	private float startX = 0.0f;
	private float startY = 0.0f;
	private float oldX = 0.0f;
	private float oldY = 0.0f;
	/**
	 * True once the current stroke has passed the start distance; ACTION_UP resets it.
	 */
	private boolean mScratchStart = false;
	/**
	 * Total distance scratched, summed across all strokes; nothing in this class resets it.
	 */
	private float lengthOfLineDrawn;
	private Coupon coupon;
	/**
	 * Set before the reveal request is sent so later moves do not send it again; the request's
	 * error handler clears it.
	 */
	private boolean isUpdated = false;
	private Button doneButton;
	private TextView message;
	private TextView content;
	private LBApplication mApp;
	private boolean isTest = false;
	private boolean isContentShown;

	public LBScratchSurfaceView(Context context) {
		super(context);
		init(context, null);
	}

	public LBScratchSurfaceView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		init(ctx, attrs);

	}

	private void init(Context context, AttributeSet attrs) {
		mContext = context;
		mApp = (LBApplication) context.getApplicationContext();
		mOverlayColor = DEFAULT_COLOR;
		mIsAntiAlias = true;

		//transparent background
		setZOrderOnTop(true);
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setFormat(PixelFormat.TRANSPARENT);

		mOverlayPaint = new Paint();
		// CLEAR mode makes each stroke erase the overlay to transparent pixels instead of painting
		// over it.
		mOverlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mOverlayPaint.setStyle(Paint.Style.STROKE);
		mOverlayPaint.setStrokeJoin(Paint.Join.ROUND);
		mOverlayPaint.setStrokeCap(Paint.Cap.ROUND);

		mRevealSize = (int) LBUtil.convertDpToPixel(20, mContext);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The canvas is filled again on every frame, so every path must be redrawn each time to
		// keep the erased areas.
		canvas.drawColor(mOverlayColor);
		for (Path path : mPathList) {
			// Set on each frame so that changes made through setAntiAlias or setRevealSize also
			// apply to strokes already drawn.
			mOverlayPaint.setAntiAlias(mIsAntiAlias);
			mOverlayPaint.setStrokeWidth(mRevealSize);
			canvas.drawPath(path, mOverlayPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		synchronized (mThread.getSurfaceHolder()) {
			if (mIsScratchable) {

				// The first touch, even one that never becomes a scratch, makes the content and
				// message views visible, and does so only once.
				if ((!isContentShown)) {
					if (content != null) {
						content.setVisibility(View.VISIBLE);
					}
					if (message != null) {
						message.setVisibility(View.VISIBLE);
					}
					isContentShown = true;
				}


				switch (me.getAction()) {
					case MotionEvent.ACTION_DOWN:
						path = new Path();
						// The path stores the press point, but nothing is drawn for it until the
						// finger passes the start distance.
						path.moveTo(me.getX(), me.getY());
						startX = me.getX();
						startY = me.getY();
						oldX = me.getX();
						oldY = me.getY();
						mPathList.add(path);
						break;
					case MotionEvent.ACTION_MOVE:
						if (mScratchStart) {
							path.lineTo(me.getX(), me.getY());
							calculateScratchedDistance(me);
						} else if (isScratch(startX, me.getX(), startY, me.getY())) {
							mScratchStart = true;
							path.lineTo(me.getX(), me.getY());
							calculateScratchedDistance(me);
						}
						break;
					case MotionEvent.ACTION_UP:
						mScratchStart = false;
						break;
				}
			}

			// Returning true even when the view is not scratchable consumes the gesture, so the
			// view keeps receiving its move and up events.
			return true;
		}
	}

	private void calculateScratchedDistance(MotionEvent me) {
		// oldX and oldY are reset to the press point on each new stroke. The first segment of a
		// stroke is therefore measured from where that stroke began.
		float distance = getDistance(oldX, me.getX(), oldY, me.getY());
		lengthOfLineDrawn += distance;
		oldX = me.getX();
		oldY = me.getY();

		//report
		if (!isTest && lengthOfLineDrawn > 5000 && !isUpdated) {
			updateIsReveal();
		}
	}

	private boolean isScratch(float oldX, float x, float oldY, float y) {
		float distance = (float) Math.sqrt(Math.pow(oldX - x, 2) + Math.pow(oldY - y, 2));
		return distance > (mRevealSize * 2);

	}

	private float getDistance(float oldX, float x, float oldY, float y) {
		return (float) Math.sqrt(Math.pow(oldX - x, 2) + Math.pow(oldY - y, 2));
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A Thread cannot be restarted, so each new surface gets a new render thread.
		mThread = new ScratchViewThread(getHolder(), this);
		mThread.setRunning(true);
		mThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The loop flag is cleared and the method blocks until the thread ends, so no canvas is
		// locked after the surface goes away; an interrupted join is retried.
		mThread.interrupt();
		mThread.setRunning(false);

		boolean retry = true;
		while (retry) {
			try {
				mThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}

		}
	}

	private void updateIsReveal() {
		isUpdated = true;
		// A coupon that is already revealed sends no request, but isUpdated stays true, so no
		// later move checks again.
		if (!coupon.isRevealed()) {
			coupon.setRevealed(true);
			UpdateCouponRequest req = new UpdateCouponRequest(mContext);
			req.execute(LBUtil.getURL(mContext, LBUrl.UPDATE_COUPON.setId(String.valueOf(coupon.getId()))));
		}
	}

	private class UpdateCouponRequest extends NetworkRequestFactory {

		public UpdateCouponRequest(Context context) {
			super(context);
		}

		@Override
		public HttpUriRequest sendDataToServer(String url) throws JSONException, UnsupportedEncodingException {

			// The PUT body is a strict multipart form holding the revealed flag, which is true at
			// this point, and the user's auth token.
			HttpPut request = getHttpPut(url);
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT);
			entity.addPart("revealed", new StringBody(String.valueOf(coupon.isRevealed())));
			entity.addPart("auth_token", new StringBody(mApp.getAuthToken()));
			request.setEntity(entity);
			return request;
		}

		@Override
		public void parseResponseFromServer(String responseString) {
			// On a response the done button appears unless the account is deactivated, and the
			// coupon list adapter receives the updated coupon.
			if (doneButton != null && !LBUtil.isAccountDeactivated(mContext)) {
				doneButton.setVisibility(VISIBLE);
			}

			if (coupon != null && mApp.getCouponAdapter() != null) {
				mApp.getCouponAdapter().updateItem(coupon);
			}
		}

		@Override
		public void additionalExceptionHandling(int statusCode) {
			// An error status clears the flag and the local reveal so the threshold check can fire
			// again.
			isUpdated = false;
			coupon.setRevealed(false);
		}

	}

	class ScratchViewThread extends Thread {
		private SurfaceHolder mSurfaceHolder;
		private LBScratchSurfaceView mView;
		private boolean mRun = false;

		public ScratchViewThread(SurfaceHolder surfaceHolder, LBScratchSurfaceView view) {
			mSurfaceHolder = surfaceHolder;
			mView = view;
		}

		public void setRunning(boolean run) {
			mRun = run;
		}

		public SurfaceHolder getSurfaceHolder() {
			return mSurfaceHolder;
		}

		/**
		 * WrongCall is suppressed because this thread calls the view's onDraw directly with the
		 * locked canvas.
		 */
		@SuppressLint("WrongCall")
		@Override
		public void run() {
			while (mRun) {
				Canvas c = null;
				try {
					// lockCanvas returns null when the surface is not ready; that frame is skipped
					// and the loop tries again.
					c = mSurfaceHolder.lockCanvas(null);
					synchronized (mSurfaceHolder) {
						if (c != null) {
							mView.onDraw(c);
						}
					}
				} finally {
					// Posting in finally releases the canvas even if drawing throws.
					if (c != null) {
						mSurfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}
	}

	public Coupon getCoupon() {
		return coupon;
	}

	public void setCoupon(Coupon coupon) {
		this.coupon = coupon;
	}

	public void setDoneButton(Button doneButton) {
		this.doneButton = doneButton;
	}

	public boolean isTest() {
		return isTest;
	}

	public void setTest(boolean isTest) {
		this.isTest = isTest;
	}

	/**
	 * Clearing the paths restores the full overlay on the next frame; the scratched length and
	 * isUpdated keep their values.
	 */
	public void resetView() {
		synchronized (mThread.getSurfaceHolder()) {
			mPathList.clear();
		}
	}

	public boolean isScratchable() {
		return mIsScratchable;
	}

	/**
	 * When false, touches are still consumed, but they draw nothing and do not show the content
	 * views.
	 */
	public void setScratchable(boolean flag) {
		mIsScratchable = flag;
	}

	/**
	 * onDraw uses this value directly as an ARGB fill color.
	 */
	public void setOverlayColor(int ResId) {
		mOverlayColor = ResId;
	}

	public void setRevealSize(int size) {
		mRevealSize = size;
	}

	public void setAntiAlias(boolean flag) {
		mIsAntiAlias = flag;
	}

	public void setContent(TextView content) {
		this.content = content;
	}

	public void setMessage(TextView message) {
		this.message = message;
	}

}
