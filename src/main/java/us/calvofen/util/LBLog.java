/*
 * Wraps android.util.Log. Both v overloads are empty, so verbose output is dropped, while the e
 * overloads write at error level.
 */
package us.calvofen.util;

import android.util.Log;

public class LBLog {
    public static void v(String TAG, String msg) {
    }

    public static void v(String TAG, Exception e) {
    }

    public static void e(String TAG, String msg) {
        try{
            Log.e(TAG, msg);
        }catch (Exception e){
            Log.e(TAG, e.toString(), e);
        }
    }

    public static void e(String TAG, String msg, Exception e) {
        // Logs the exception's toString() with its stack trace; msg is not part of the output.
        Log.e(TAG, e.toString(), e);
    }

    /**
     * Forwards data to LBLogMonitor only for the five tags below, and ignores any other tag.
     */
    private static void logMqttData(String TAG, String data){
        if(TAG.equals("LBMessageManager")){
            LBLogMonitor.log(data);
        }
        else if(TAG.equals("LBMessageCallback")){
            LBLogMonitor.log(data);
        }
        else if(TAG.equals("LBMessageMqtt")){
            LBLogMonitor.log(data);
        }
        else if(TAG.equals("LBMessageService")){
            LBLogMonitor.log(data);
        }
        else if(TAG.equals("MqttPublishTask")){
            LBLogMonitor.log(data);
        }
    }
}
