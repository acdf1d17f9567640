/*
 * Plays the ringtone named in the application's settings from the app's raw resources. Nothing
 * plays when the name is "silent" in any case. Nothing plays when the app is in use, unless in-app
 * play was requested.
 */
package us.calvofen.util;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import us.calvofen.LBApplication;

public class LBRingtoneUtil {
    public static final String RINGTONE_SILENT = "silent";
    public static final String TAG = "LBRingtoneUtil";

	public static void playUserRingtone(Context context, boolean playRingtoneInApp){
            // The application context must be an LBApplication, or this cast throws
            // ClassCastException.
            LBApplication application = (LBApplication) context.getApplicationContext();
            String ringtoneName = application.getRingtone();
            LBLog.v(TAG, "ringtoneName="+ringtoneName);
            Ringtone ringtone = null;

            if (! ringtoneName.equalsIgnoreCase(RINGTONE_SILENT)){
                // Play when the app is not in use, or when playing inside the app is requested
                if (! LBUtil.isUsingApp(context) || playRingtoneInApp){

                    Uri uri = null;

                    try{
                        // getIdentifier returns 0 when no raw resource has that name, so the URI
                        // then ends in "/0".
                        int resId = context.getResources().getIdentifier(ringtoneName,
                                        "raw", context.getPackageName());
                        uri = Uri.parse("android.resource://" + context.getPackageName() +
                                "/" + resId);
                    }
                    catch(Exception e){
                        LBLog.e(TAG, "Get ringtone failed", e);

                    }

                    ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), uri);
                }
            }

            try {
                // Skips when no ringtone was obtained, and does not restart one that is already
                // playing.
                if (ringtone != null && ! ringtone.isPlaying()) {
                    ringtone.play();
                }
            } catch (Exception e) {
                LBLog.e(TAG, "updateNotificationCenter", e);
            }
	}

}
