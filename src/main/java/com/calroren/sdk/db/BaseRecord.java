/*
 * Base for stored records: rowId stays -1 until it is set, and the base value conversions do
 * nothing or return null.
 */
package com.calroren.sdk.db;

import android.content.ContentValues;

public class BaseRecord {
  protected long rowId = -1;

  public void setRowId(long rowId) {
    this.rowId = rowId;
  }

  public long getRowId() { return rowId; }

  public void fromValues(ContentValues row) { }

  public ContentValues toValues() { return null; }
}
