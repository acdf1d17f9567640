/*
 * Feeds a chat list from the adapter's own sorted message list and picks one of four bubble
 * layouts for each row, based on whether the sender is the current user and on gender data from
 * the application object. add, insert and setList re-sort with LBMessageComparator, and every
 * change calls notifyDataSetChanged so the list redraws. getView reuses rows through ViewHolder
 * and fills in text, sticker, photo or scratchcard content. It also shows a time shifted by the
 * server offset, and a date divider whenever the day differs from the row above. A photo without
 * an image URL gets a presigned S3 URL from S3GeneratePresignedUrlTask, which writes the URL back
 * into the message and refreshes the application's adapter.
 */
package us.calvofen.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.androidquery.AQuery;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import us.calvofen.LBApplication;
import us.calvofen.PhotoSingleViewActivity;
import us.calvofen.R;
import us.calvofen.ViewSecretMessageActivity;
import us.calvofen.model.LBMessage;
import us.calvofen.util.AmazonUtil;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBMessageComparator;
import us.calvofen.util.LBUtil;

/**
 * getCount and getItem read mMessagesList, so rows come from that list and not from the list
 * handed to the ArrayAdapter constructor.
 */
public class LBMessageAdapter extends ArrayAdapter<LBMessage> {
    private static final String TAG = LBMessageAdapter.class.getSimpleName();

	/**
	 * ListView requires getItemViewType to return a value from 0 up to getViewTypeCount minus one,
	 * so these four values must stay below TYPE_MAX_COUNT.
	 */
	private static final int TYPE_LEFT_BOY = 0; 
	private static final int TYPE_LEFT_GIRL = 1;
	private static final int TYPE_RIGHT_BOY = 2; 
	private static final int TYPE_RIGHT_GIRL = 3;
	private static final int TYPE_MAX_COUNT = 4;
	
    /**
     * Kept in comparator order, which the date divider in getView depends on; setList swaps in the
     * caller's list object itself.
     */
    private List<LBMessage> mMessagesList;
	private LayoutInflater mInflater;
	private Context mContext;
    private LBApplication mApp;
    
    private DateTimeZone mDateTimeZone;
    
    /**
     * Set to true by remove and cleared only through deletingMessage.
     */
    private boolean isDeletingMessage = false;
    private boolean isGettingPreviousMessage = false;
    
    private AQuery aq;
    
	/**
	 * Each initial message goes through the overridden add, so it is sorted into mMessagesList;
	 * mApp and mInflater are assigned after the loop, which works only because add does not use
	 * them.
	 */
	public LBMessageAdapter(Context context, int textViewResourceId, List<LBMessage> objects) {
		super(context, textViewResourceId, objects);
		mContext = context;
		// Must exist before the loop below, since add writes into it.
		mMessagesList = new ArrayList<LBMessage>();
		aq = new AQuery(mContext);
		
		for (LBMessage msg : objects) {
			this.add(msg);
		}

        mApp = (LBApplication) mContext.getApplicationContext();
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
		// The zone is captured once, so a later change of the device zone is not reflected in row
		// times.
		mDateTimeZone = DateTimeZone.getDefault();
	}
	
	@Override
	public void add(LBMessage object) {
		// The log line dereferences getCreatedAt, so every added message needs a non-null creation
		// time.
		LBLog.v(TAG, "Add message = " + object.getCreatedAt().toString() + " content=" + object.getContent());
		mMessagesList.add(object);
		
        LBMessageComparator comparator = new LBMessageComparator();
		// Re-sorting the whole list on every add keeps each row's predecessor the previous message
		// in order, which the divider check relies on.
		Collections.sort(mMessagesList, comparator);
		
		notifyDataSetChanged();
	}
	

	@Override
	public int getCount() {
		return mMessagesList.size();
	}

	@Override
	public LBMessage getItem(int position) {
		return mMessagesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes whenever a sort moves it.
		return position; 
	}
	
	@Override
	public int getItemViewType(int position) {
        
		// Example: the user's own message with a male user gives TYPE_RIGHT_BOY (2); before user
		// data loads, another sender's message to a female user is guessed as TYPE_LEFT_BOY (0).
		LBMessage message = mMessagesList.get(position);
        
        int viewType = TYPE_LEFT_BOY;
        if (message.getUserId() == mApp.getUserId()) {
            if (mApp.isUserMale()) { // right boy
                viewType = TYPE_RIGHT_BOY;
            } else {
                viewType = TYPE_RIGHT_GIRL;
            }
            
        } else {
            if (mApp.isUserDataLoaded()) { // partner
                if (mApp.isPartnerMale()) {
                    viewType = TYPE_LEFT_BOY;
                } else {
                    viewType = TYPE_LEFT_GIRL;
                }
                
            } else { // partner data not loaded yet
                if (mApp.isUserMale()) {
                    viewType = TYPE_LEFT_GIRL;
                } else {
                    viewType = TYPE_LEFT_BOY;
                }
                
            }
        }
        
		return viewType;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}
	
	/**
	 * Caches each row's child views so findViewById runs only on inflation; lbMessage is
	 * overwritten on every bind, so getMessage reports the message currently shown.
	 */
	public class ViewHolder {
		TextView message;
		TextView dateTime;
		ImageView progressBar;
		View bubbleView;
		ImageView photo;
        ImageView image;
		
		View dividerLayout;
		TextView dividerTextView;
        ImageView dividerBackgroundImageView;
		
		public LBMessage getMessage() {
			return lbMessage;
		}

		LBMessage lbMessage;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The type is computed before checking convertView; with four view types, ListView hands
		// back only a recycled row of the same type.
		int type = getItemViewType(position);

		ViewHolder viewHolder;

		if (convertView == null) {
			viewHolder = new ViewHolder();
			switch (type) {
				case TYPE_LEFT_BOY:
					convertView = mInflater.inflate(R.layout.chat_fragment_list_item_left_boy, null);
					break;
				
				case TYPE_LEFT_GIRL:
					convertView = mInflater.inflate(R.layout.chat_fragment_list_item_left_girl, null);
					break;
				
				case TYPE_RIGHT_BOY:
					convertView = mInflater.inflate(R.layout.chat_fragment_list_item_right_boy, null);
					break;
				
				case TYPE_RIGHT_GIRL:
					convertView = mInflater.inflate(R.layout.chat_fragment_list_item_right_girl, null);
					break;
				
				// Not reachable, since getItemViewType only returns the four handled values.
				default:
					break;
			}

			viewHolder.message = (TextView) convertView.findViewById(R.id.message);
			viewHolder.dateTime = (TextView) convertView.findViewById(R.id.date_time);	
			viewHolder.progressBar = (ImageView) convertView.findViewById(R.id.progress_bar);
            
			viewHolder.dividerLayout = (RelativeLayout) convertView.findViewById(R.id.chat_divider);
			viewHolder.dividerTextView = (TextView) convertView.findViewById(R.id.divider_text);
            viewHolder.dividerBackgroundImageView = (ImageView) convertView.findViewById(R.id.divider_background);
            
            viewHolder.image = (ImageView)convertView.findViewById(R.id.chat_image);
            
            viewHolder.bubbleView = convertView.findViewById(R.id.chat_bubble);
			viewHolder.photo = (ImageView) convertView.findViewById(R.id.chat_photo);
			
			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			@SuppressWarnings("deprecation")
			int screenWidth = display.getWidth();
			// Example: a 1080 px wide screen caps the text at 720 px; this is computed only when a
			// row is inflated.
			viewHolder.message.setMaxWidth((screenWidth * 2) / 3);

            // set divider background
            Bitmap backgroundImage = BitmapFactory.decodeResource(convertView.getResources(),
                    R.drawable.chat_divider);
            // The divider strip takes the bitmap's height and tiles it in both directions; done
            // once per inflated row, and recycled rows keep it.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)viewHolder.dividerBackgroundImageView.getLayoutParams();
            params.height = backgroundImage.getHeight();

            BitmapDrawable background = new BitmapDrawable(backgroundImage);
            background.setTileModeX(Shader.TileMode.REPEAT);
            background.setTileModeY(Shader.TileMode.REPEAT);
            viewHolder.dividerBackgroundImageView.setBackgroundDrawable(background);
            
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final LBMessage message = mMessagesList.get(position);
		viewHolder.lbMessage = message;
		
		
		try {
			// Only for logging; a null content throws here and is caught, so binding still
			// continues.
			LBLog.v(TAG, "message.getContent() = " + new String(message.getContent().getBytes(), "UTF-8"));
		} catch (Exception ex) {
			LBLog.e(TAG, "getView", ex);
		}
		
        
		String messageType = message.getType();
		LBLog.v(TAG, "messageType =" + messageType);
		LBLog.v(TAG, "messageType getId=" + message.getId());
		LBLog.v(TAG, "messageType getOid=" + message.getOid());
		
		
		// A message with no type is shown as text.
		if (messageType == null) {
			messageType = "text";
		}
		
		
		// Every branch sets the visibility of all content views, because a recycled row may last
		// have shown another type; a type that matches no branch changes none of them.
		if (messageType.equals("text")) {
          LBLog.v(TAG, "getImageURL" + message.getImageURL());
          LBLog.v(TAG, "getStickerSetName" + message.getStickerSetName()); 
			viewHolder.message.setText(message.getContent());
			viewHolder.message.setVisibility(View.VISIBLE);
            viewHolder.bubbleView.setVisibility(View.VISIBLE);
            viewHolder.image.setVisibility(View.GONE);
			viewHolder.photo.setVisibility(View.GONE);
		} else if (messageType.equals("sticker")) {
          
            if (message.getContent() != null) {
              LBLog.v(TAG, "message.getContent() =" + message.getContent());
              // AQuery loads the content value as the sticker's image address.
              aq.id(viewHolder.image).image(message.getContent());
            }
          
            viewHolder.bubbleView.setVisibility(View.GONE);
            viewHolder.image.setVisibility(View.VISIBLE);
			viewHolder.photo.setVisibility(View.GONE);
          
		} else if (messageType.equals("photo")) {
          
          	// A stored URL is used directly; otherwise the content is taken as the S3 object key.
          	if (message.getImageURL() != null) {
                aq.id(viewHolder.photo).image(message.getImageURL());
            } else if (message.getContent() != null) {
              	// Clear the previous image first
                viewHolder.photo.setImageDrawable(null);
              
                // Image URL is missing, so generate a presigned URL for the S3 object
                final ImageView viewHolderPhoto = viewHolder.photo;//Must be final here, otherwise anonymous access error occurs
                LBLog.v(TAG, "message.getContent() =" + message.getContent());
                // The presigned URL is not put on the view here; the task stores it in the message
                // and refreshes the adapter, so the next bind loads it through the getImageURL
                // branch.
                AmazonUtil.getS3Client(mContext, new AmazonUtil.GetS3ClientCallback() {
                    
                    @Override
                    public void onGetS3ClientSuccess(AmazonS3Client s3Client) {
                        new S3GeneratePresignedUrlTask(message, viewHolderPhoto, s3Client).execute(message.getContent());
                    }
                    
                    @Override
                    public void onGetS3ClientFailed() {
                        LBUtil.alertToast(mContext, mContext.getString(R.string.error_something_wrong_description));
                    }
                });
            }
            
			viewHolder.message.setVisibility(View.GONE);
            viewHolder.bubbleView.setVisibility(View.VISIBLE);
            viewHolder.image.setVisibility(View.GONE);
			viewHolder.photo.setVisibility(View.VISIBLE);

			// The tag holds the URL known at bind time; while it is still null, taps do nothing
			// until a rebind after the URL arrives.
			viewHolder.photo.setTag(message.getImageURL());
			viewHolder.photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String photoURL = (String)v.getTag();
                    
					if (photoURL != null) {
						Intent launchIntent = new Intent(mContext, PhotoSingleViewActivity.class);
						launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						launchIntent.putExtra("image_url", photoURL);
						
						mContext.startActivity(launchIntent);
					} 
				}
			});
          
		} else if (messageType.equals("scratchcard")) {
			// The placeholder image is set only when content exists; the tag is the content, so
			// with null content taps are ignored.
			if (message.getContent() != null) {
				viewHolder.photo.setImageResource(R.drawable.secret_message);
			}
			
			viewHolder.message.setVisibility(View.GONE);
            viewHolder.bubbleView.setVisibility(View.VISIBLE);
            viewHolder.image.setVisibility(View.GONE);
			viewHolder.photo.setVisibility(View.VISIBLE);

			viewHolder.photo.setTag(message.getContent());
			viewHolder.photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String content = (String)v.getTag();
					
					if (content != null) {
						Intent launchIntent = new Intent(mContext, ViewSecretMessageActivity.class);
						launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						launchIntent.putExtra("message", message);
						
						mContext.startActivity(launchIntent);
					} 
				}
			});
		}
		
		// The loading and unsent flags are refreshed through updateMessageByOid.
		if (message.isLoading()) {
			viewHolder.progressBar.setVisibility(View.VISIBLE);
		} else {
			viewHolder.progressBar.setVisibility(View.GONE);
		}
		
		if (message.isUnsent()) {
			viewHolder.dateTime.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.dateTime.setVisibility(View.VISIBLE);
			
			
            DateTime createdAtDateTime = message.getCreatedAt();
            long createdAtDateTimeMilis = createdAtDateTime.getMillis();
			LBLog.v(TAG, "createdAtDateTime =" + createdAtDateTime.toString());
			LBLog.v(TAG, "createdAtDateTimeMilis =" + createdAtDateTimeMilis);
			
			// Example: a creation time of 1,000,000 ms with an offset of 2,000 gives 998,000 ms to
			// display.
			long toDisplayMilis = createdAtDateTimeMilis - mApp.getServerDateTimeOffset();
			LBLog.v(TAG, "offset =" + mApp.getServerDateTimeOffset());
			
			
			DateTime toDisplayDateTime = new DateTime(toDisplayMilis);
			LBLog.v(TAG, "toDisplayDateTime = " + toDisplayDateTime.toString());
			LBLog.v(TAG, "toDisplayDateTimeMilis = " + toDisplayMilis);
			
			
			// 12-hour clock in the captured zone; for example, 14:05 prints as "02:05 PM".
			DateTimeFormatter fmtTimeBubble = DateTimeFormat.forPattern("hh:mm a").withZone(mDateTimeZone);
			viewHolder.dateTime.setText(fmtTimeBubble.print(toDisplayDateTime));
		}
		
		// The divider text uses the raw creation time without the server offset, printed in that
		// DateTime's own zone.
		DateTimeFormatter fmt = DateTimeFormat.forPattern(LBUtil.MONTH_DD_YEAR_FORMAT);
		DateTime createDateTime = message.getCreatedAt();
		viewHolder.dividerTextView.setText(fmt.print(createDateTime));
	
		// The first row always opens with a divider; later rows show one only when their calendar
		// day differs from the previous row's.
		if (position == 0)
		{
			viewHolder.dividerLayout.setVisibility(View.VISIBLE);
		} else {
			LBMessage previousMessage = mMessagesList.get(position - 1);
			DateTime currentMsgDateTime = message.getCreatedAt();
			DateTime previousMsgDateTime = previousMessage.getCreatedAt();
			
			if (!currentMsgDateTime.toLocalDate().equals(previousMsgDateTime.toLocalDate())){
				viewHolder.dividerLayout.setVisibility(View.VISIBLE);
			} else {
				viewHolder.dividerLayout.setVisibility(View.GONE);
			}
		}

		
		return convertView;
	}

	/**
	 * Only the loading and unsent flags are copied onto the stored message with the same oid;
	 * nothing happens if no message matches.
	 */
	public void updateMessageByOid(LBMessage message) {
		LBMessage m = getMessageByOid(message.getOid());
		
		if (m != null) {
			m.setLoading(message.isLoading());
			m.setUnsent(message.isUnsent());

			notifyDataSetChanged();
		}
	}
	/**
	 * Linear scan that returns the first match; messages with a null oid are skipped, and null is
	 * returned when nothing matches.
	 */
	public LBMessage getMessageByOid(String oid) {
		LBMessage m = null;
		
		for (LBMessage message : mMessagesList) {
			if (message.getOid() != null && message.getOid().equals(oid)) {
				return message;
			}
		}

		return m;
	}

	/**
	 * A null list is ignored; otherwise later add, insert and remove calls change the caller's
	 * list too.
	 */
	public void setList(List<LBMessage> commonList) {
		if (commonList != null) {
			mMessagesList = commonList;
	        LBMessageComparator comparator = new LBMessageComparator();
			Collections.sort(mMessagesList, comparator);
			
			notifyDataSetChanged();
		}

	}

	/**
	 * The index only places the message before the sort, which then decides its final position; an
	 * out-of-range index throws before sorting.
	 */
	public void insert(LBMessage object, int index) {
		mMessagesList.add(index, object);
        
        LBMessageComparator comparator = new LBMessageComparator();
		Collections.sort(mMessagesList, comparator);
		
		notifyDataSetChanged();
	}

	public boolean remove(int position){
		// getItem uses List.get, which throws for a bad position, so false comes back only when
		// the stored element is null.
		LBMessage message = this.getItem(position);
		
		if(message != null){
			isDeletingMessage = true;
			// Removes the first element equal to the message and does not re-sort, since removal
			// keeps the order.
			mMessagesList.remove(message);
			notifyDataSetChanged();
			return true;
		}
		
		return false;
	}

	/**
	 * Content is compared with ==, so only an item holding the same String object matches, such as
	 * the message itself when the task received it from this list.
	 */
	public void updateImageUrl(LBMessage message) {
		for (LBMessage item : mMessagesList) {
			if (item.getContent() == message.getContent()) {
				item.setImageURL(message.getImageURL());
				break;
			}
		}
	}
  
  	public boolean isDeletingMessage() {
      return isDeletingMessage;
  }

  public void deletingMessage(boolean isDeletingMessage) {
      this.isDeletingMessage = isDeletingMessage;
  }
  
  	public boolean isGettingPreviousMessage() {
    	return isGettingPreviousMessage;
	}
  
	public void gettingPreviousMessage(boolean isGettingPreviousMessage) {
    	this.isGettingPreviousMessage = isGettingPreviousMessage;
	}
  
  // Inner classes to handle async task to get S3 Presigned URL
    private class S3TaskResult
    {
        String errorMessage = null;
        Uri uri = null;
      
      	public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public Uri getUri() {
            return uri;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }
    }
  
  /**
   * doInBackground runs off the UI thread, and onPostExecute runs on it, where touching the
   * message and the adapter is allowed.
   */
  private class S3GeneratePresignedUrlTask extends AsyncTask<String, Void, S3TaskResult> {
      LBMessage _message;
      ImageView _imageView;
      AmazonS3Client s3Client;
      
      public S3GeneratePresignedUrlTask(LBMessage message, ImageView image, AmazonS3Client s3Client) {
        _message = message;
        _imageView = image;
        this.s3Client = s3Client;
      }
      
      @Override
      protected S3TaskResult doInBackground(String... params) {
              // Exactly one object key is expected, and getView always passes one.
              if (params == null || params.length != 1) 
              {
                  return null;
              }
              
              String s3ObjectKey = params[0];

              S3TaskResult result = new S3TaskResult();

              try {
                  // Serve the object with a JPEG content type
                  ResponseHeaderOverrides override = new ResponseHeaderOverrides();
                  override.setContentType("image/jpeg");

                  // Generate presigned URL
                  // An expiration date of 1 hour ahead is set
                  Date expiration = new Date(System.currentTimeMillis() + 1000 * 60 * 60);
                  GeneratePresignedUrlRequest generatePresignedUrlRequest = new GeneratePresignedUrlRequest(LBUtil.getS3Bucket(mContext),
                          s3ObjectKey);
                  generatePresignedUrlRequest.setExpiration(expiration);
                  generatePresignedUrlRequest.setResponseHeaders(override);
                  
                  if (s3Client != null) {
                      URL url = s3Client.generatePresignedUrl(generatePresignedUrlRequest);
                      LBLog.v(TAG, "url.getFile()" + url.getPath());
                      result.setUri(Uri.parse(url.toURI().toString()));
                  } else {
                      // A missing client is reported as an error result and not as an exception.
                      result.setErrorMessage("S3 client not initialized");
                  }
              } catch (Exception exception) {
                  // If the exception has no message, the result carries neither an error nor a
                  // URI, and onPostExecute does nothing.
                  result.setErrorMessage(exception.getMessage());
              } 
              
              return result;
          }

          @Override
          protected void onPostExecute(S3TaskResult result) {
              if (result.getErrorMessage() != null) {
                  LBLog.e(TAG, result.getErrorMessage());
              } else if (result.getUri() != null) {
                  Uri imageUri = result.getUri();
                  // The URL is stored on the message so the photo branch of getView finds it on
                  // the next bind.
                  _message.setImageURL(imageUri.toString());
                  
                  // The adapter is fetched from the application object, so the one refreshed is
                  // whichever adapter it holds at that moment.
                  LBMessageAdapter adapter = mApp.getMessageAdapter();
                  if (adapter != null) {
                      adapter.updateImageUrl(_message);
                      adapter.notifyDataSetChanged();
                  }
              }
          }
      }
}
