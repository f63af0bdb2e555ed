/*
 * Deletes XupoLogs.csv at the root of external storage and logs the outcome. File.delete returns
 * false, and the error line is written, when the file is absent or cannot be removed.
 */
package com.calratra.xupo_android_app.logger;

import android.os.Environment;

import java.io.File;

import timber.log.Timber;

/**
 * A class for handling the log file stuff
 */
public final class LogFileHelper{

  private static final String tag = LogFileHelper.class.getCanonicalName();

  public static void deleteLogFile(){
    final String LOG_FILENAME = "XupoLogs.csv";
    File file = new File(Environment.getExternalStorageDirectory(), LOG_FILENAME);

    if(file.delete()){
      Timber.i(tag + " LogFile deleted.");
    }
    else{
      Timber.e(tag + " LogFile NOT deleted.");
    }
  }
}
