/*
 * Appends log lines to an LBLogAdapter. log has no effect until init has supplied an adapter and
 * enable has been called, and none after disable.
 */
package us.calvofen.util;

import android.app.Activity;
import android.os.Handler;

import us.calvofen.adapter.LBLogAdapter;
import us.calvofen.model.LBLogData;

public class LBLogMonitor {
    private static LBLogAdapter logAdapter;
    private static Handler handler;
    /**
     * Starts false, so logging is off until enable runs.
     */
    private static boolean isEnable = false;
    private static Activity act;


    public static void init(LBLogAdapter logAdapter, Handler handler){
        LBLogMonitor.logAdapter = logAdapter;
        LBLogMonitor.handler = handler;
    }

    public static void log(final String data){
        if(logAdapter != null && isEnable){
            // Posting through the handler means the adapter is only touched on the handler's
            // thread, whichever thread calls log.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    logAdapter.add(new LBLogData(data));
                }
            });
        }
    }

    public static void enable(){
        isEnable = true;
    }

    public static void disable(){
        isEnable = false;
    }
}
