/*
 * Extracts a version, a device id and a saved flag from a raw advertisement. The constructor reads
 * the version from the end of the packet and then picks a parser. Versions 10 to 16 and 20 or
 * above use parseLupoPacket, and 17 uses parseLegacyPacket. Any other version leaves the id null
 * and saved false. Both parsers find a fixed byte sequence and read fields at offsets from it.
 */
package com.calroren.sdk;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.calroren.sdk.util.BleUtils;

public class PacketParser {
  private byte[] packet;
  private int version;
  private String deviceId;
  private boolean saved;

  public PacketParser(BluetoothDevice device, byte[] packet) {
    this.packet = packet;
    version = readVersion();
    Log.wtf("Version", version + "");
    if ((version >= 10 && version <= 16) || version >= 20) {
      parseLupoPacket(packet);
    } else if (version == 17) {
      parseLegacyPacket(packet);
    }
  }

  // The version is read from the last positive byte and the byte before it
  private int readVersion() {
    // Scans backwards and stops at index 1 so that packet[i-1] exists. Bytes 0x80 and above are
    // negative as Java bytes and are skipped like zeros; with no positive byte the version is 0.
    for (int i = packet.length - 1; i > 0; i--) {
      if (packet[i] > 0) {
        byte[] versionBytes = new byte[2];
        versionBytes[0] = packet[i-1];
        versionBytes[1] = packet[i];
        return BleUtils.toInt(versionBytes);
      }
    }
    return 0;
  }

  private void parseLupoPacket(byte[] packet) {
    int index = findSequence(packet, 0x05, 0x09, 0x4c, 0x75, 0x70, 0x6f);

    if (index == -1) {
      // This sequence differs from the first only in its third byte and is tried only when the
      // first is absent.
      index = findSequence(packet, 0x05, 0x09, 0x58, 0x75, 0x70, 0x6f);
    }

    if (index == -1) return;

    // The record starts at the device name entry; the id follows at bytes 10 to 15
    byte[] scanRecord = copyRange(packet, index, packet.length - 1);

    Log.wtf("Packet", BleUtils.toHex(packet));
    Log.wtf("Scan Record", BleUtils.toHex(scanRecord));

    // The record needs at least 22 bytes so that index 21 exists.
    if (scanRecord.length <= 21) return;

    this.deviceId = BleUtils.toHex(copyRange(scanRecord, 10, 15));
    this.saved = BleUtils.toInt(copyRange(scanRecord, 20, 21)) != 0;

    Log.wtf("Id", deviceId);
    Log.wtf("Saved", Boolean.toString(saved));
  }

  private void parseLegacyPacket(byte[] packet) {
    int index = findSequence(packet, 0x05, 0x09, 0x4c, 0x75, 0x70, 0x6f);
    if (index == -1) return;

    byte[] scanRecord = copyRange(packet, index, packet.length - 1);

    Log.wtf("Packet", BleUtils.toHex(packet));
    Log.wtf("Scan Record", BleUtils.toHex(scanRecord));

    // Legacy records need at least 15 bytes so that index 14 exists; only the first sequence is
    // searched for them.
    if (scanRecord.length <= 14) return;

    this.deviceId = BleUtils.toHex(copyRange(scanRecord, 8, 13));
    this.saved = copyRange(scanRecord, 14, 14)[0] != 0;

    Log.wtf("Id", deviceId);
    Log.wtf("Saved", Boolean.toString(saved));
  }

  // Copies source[start..end], both ends inclusive
  private byte[] copyRange(byte[] source, int start, int end) {
    byte[] result = new byte[end - start + 1];
    for (int i = start; i <= end; i++) {
      result[i - start] = source[i];
    }
    return result;
  }

  // Returns the index of the first occurrence of sequence in data, or -1
  private int findSequence(byte[] data, int... sequence) {
    for (int i = 0; i < data.length; i++) {
      boolean matches = true;
      for (int j = 0; j < sequence.length; j++) {
        // Once the sequence would run past the end, no later start can fit either, so the outer
        // loop ends too.
        if ((i+j) >= data.length) {
          i = data.length;
          matches = false;
          break;
        }

        // Bytes are compared after sign extension, so sequence values must stay within 0x00 to
        // 0x7F to match.
        if (sequence[j] != data[i+j]) {
          matches = false;
          break;
        }
      }
      if (matches) return i;
    }
    return -1;
  }

  public String getId() { return deviceId; }

  public int getVersion() { return version; }

  public boolean isSaved() { return saved; }
}
