/*
 * Table schemas for DatabaseHelper. In each array the first entry is not read, the second is the
 * table name, and the rest are column name and type pairs, with _ID as the autoincrement key.
 */
package com.calroren.sdk.db;

import android.provider.BaseColumns;

public class DatabaseSchema implements BaseColumns {

  public static final String[][] SCHEMA = {
      {
          "tablename",
          "tablelupos",

          _ID, "INTEGER PRIMARY KEY AUTOINCREMENT",
          "lupodeviceid", "TEXT",
          "lupodeviceaddress", "TEXT",
          "lupodeviceversion", "INTEGER",
          "lupodevicepaired", "INTEGER",
          "luponame", "TEXT",
          "lupocolor", "TEXT",
          "lupoaccelconfig", "INTEGER",
          "lupooptionsconfig", "INTEGER",
          "lupodistancenotification", "INTEGER",
          "lupomotionnotification", "INTEGER",
          "lupobuttonnotification", "INTEGER",
          "lupoxnotification", "INTEGER",
          "lupoynotification", "INTEGER",
          "lupoznotification", "INTEGER"
      },
  };

}
