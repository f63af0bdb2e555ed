/*
 * Maps LupoDevice objects to rows of tablelupos through DatabaseHelper. initDatabase must run
 * before a DeviceDao is created. Devices are read back through fromValues and written through
 * toValues, and rowId links each object to its row.
 */
package com.calroren.sdk.db;

import static android.provider.BaseColumns._ID;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calroren.sdk.LupoDevice;

import java.util.ArrayList;

public class DeviceDao extends DatabaseHelper {

  public LupoDevice findDevice(Context context, String deviceId) {
    // Returns null when no row has this id; with several matches the first row is used.
    ContentValues row = queryFirst("tablelupos", "lupodeviceid", deviceId);

    if (row == null) return null;

    LupoDevice device = new LupoDevice(context);
    device.fromValues(row);
    return device;
  }

  public ArrayList<LupoDevice> listDevices(Context context) {
    ArrayList<ContentValues> rows = queryAll("tablelupos");
    ArrayList<LupoDevice> devices = new ArrayList<>();
    if (rows == null) return devices;

    LupoDevice device;
    for (ContentValues row: rows) {
      device = new LupoDevice(context);
      device.fromValues(row);
      devices.add(device);
    }

    return devices;
  }

  public boolean updateDevice(LupoDevice device) {
    return updateRecord("tablelupos", device, _ID, device.getRowId());
  }

  public void saveDevice(LupoDevice device) {
    insertRecord("tablelupos", device);
  }

  public boolean deleteDevice(LupoDevice device) {
    return deleteRecord("tablelupos", device);
  }

  private void insertRecord(String tableName, BaseRecord record) {
    ContentValues row = record.toValues();
    // The id is left out so AUTOINCREMENT assigns it; the new row id, or -1 if the insert fails,
    // is stored on the record.
    row.remove(_ID);

    record.setRowId(insertRow(tableName, row));
  }

  private boolean updateRecord(String tableName, BaseRecord record, String key, long value) {

    ContentValues row = record.toValues();

    if (key.equalsIgnoreCase(_ID)) {
      row.put(_ID, record.getRowId());
    }

    // Builds a condition such as _id=5 from the key and the value.
    return updateRows(tableName, row, key + "=" + value) > 0;
  }

  private boolean deleteRecord(String tableName, BaseRecord record) {
    ContentValues row = record.toValues();
    row.put(_ID, record.getRowId());

    // Only the row id decides which row is deleted.
    return deleteRows(tableName, _ID + "=" + record.getRowId()) > 0;
  }

  public static void initDatabase(Context context) {
    configure(context, "lupo.db", DatabaseSchema.SCHEMA);
  }

  /**
   * Empty, so raising the database version leaves existing tables as they are.
   */
  @Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

  }
}
