/*
 * Acts as an uncaught-exception handler: the crash's stack trace becomes text, is logged and
 * passed to sendCrashLog2Server only when it names all three markers, and then the replaced
 * handler runs.
 */
package com.bradelix.utils;

import android.content.Context;
import android.util.Log;

public class HSUncaughtException implements Thread.UncaughtExceptionHandler {
private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;
    public HSUncaughtException(Context context){
        this.context = context;
        // The handler this one replaces; an earlier HSUncaughtException hands on its own, so the
        // handlers of screens opened before are not kept.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        this.defaultHandler = current instanceof HSUncaughtException ? ((HSUncaughtException) current).defaultHandler : current;
    }

    private void printError(Throwable ex) {
        StackTraceElement[] se = ex.getStackTrace();
        String erroStr = "";
        String topString = null;
        for (StackTraceElement stackTraceElement : se) {
            erroStr += stackTraceElement.toString() + "\n";
            if(topString == null){
                // Set after the first append only, so it holds just the innermost frame; it stays
                // null for an empty trace.
                topString = erroStr;
            }
        }
        // A crash lacking any marker is neither logged nor sent, yet still reaches the previous
        // handler.
        if(erroStr.contains("com.cysavan.") && erroStr.contains("com.bradelix.") &&erroStr.contains("HSAR")){
            // A null message prints as the text null.
            erroStr  = ex.getMessage() + "\n" + erroStr;
            sendCrashLog2Server(topString, erroStr);
            Log.e("AndroidRuntime", erroStr);

        }

    }

    /**
     * Hashes the crash log with MD5.
     * @param errorMsg error message
     */
    private void sendCrashLog2Server(String topString, String errorMsg) {
        MD5.Md5(errorMsg);
    }
    @Override
    public void uncaughtException(Thread th, Throwable ex) {
         printError(ex);
         // Without a previous handler, nothing further happens after logging.
         if (defaultHandler != null) {
             defaultHandler.uncaughtException(th, ex);
         }
    }

}
