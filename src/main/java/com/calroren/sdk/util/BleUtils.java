package com.calroren.sdk.util;

import android.bluetooth.BluetoothGatt;

import java.util.UUID;

/**
 * Helper functions for working with Bluetooth Low Energy
 */
public class BleUtils {

    /**
     * A fast hexadecimal algorithm
     * Converts the given byte array into a hexadecimal string
     *
     * @param bytes The byte array to format as a hex string
     *
     * @return A String representation of the data in hexadecimal
     */
    public static String toHex(byte[] bytes) {
        // Each byte becomes two uppercase hex digits, high nibble first, so {0x0A, 0xFF} gives
        // "0AFF". An empty array gives an empty string.
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];

        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF keeps negative bytes in the range 0 to 255, so -1 indexes 'F'
            // twice rather than a negative slot.
            int v = bytes[j] & 0xFF;
            hexChars[j*2] = hexArray[v >>> 4];
            hexChars[j*2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * Takes a byte array representation of an integer and translates
     * to its 32 bit integer value.
     *
     * @param value The byte array value to convert to an integer
     *
     * @return The byte array value as an integer
     */
    public static int toInt(byte[] value) {
        // Arrays shorter than four bytes are right-aligned into four zero bytes and read
        // big-endian, so {0x01, 0x02} becomes 0x00000102, which is 258.
        if ( value.length != 4 ) {
            byte[] b = {0, 0, 0, 0};
            for ( int i = 0; i < value.length; i++ ) {
                b[ b.length - i - 1 ] = value[ value.length - i - 1 ];
            }

            value = b;
        }

        int bits, accum = 0;

        for ( int i = 0; i < 4; i++ ) {
            // Shifts are 24, 16, 8 and 0, so value[0] is the most significant byte.
            bits = 8 * (3 - i);
            // A top byte of 0x80 or more lands in the sign bit, so {0x80, 0, 0, 0} yields a
            // negative int.
            accum += (value[i] & 0xFF) << bits;
        }

        return accum;
    }

    /**
     * Returns the state name for the current connection status
     * of a BLE connection
     *
     * @param state Bluetooth connection state
     *
     * @return Readable decription and code of the connection state
     */
    public static String connectionStateName(int state) {
        String connectionName = "UNKNOWN STATE[" + state + "]";

        switch (state) {
            case BluetoothGatt.STATE_DISCONNECTED: {
                connectionName = "DISCONNECTED[" + state + "]";
                break;
            }

            case BluetoothGatt.STATE_CONNECTING: {
                connectionName = "CONNECTING[" + state + "]";
                break;
            }

            case BluetoothGatt.STATE_CONNECTED: {
                connectionName = "CONNECTED[" + state + "]";
                break;
            }

            case BluetoothGatt.STATE_DISCONNECTING: {
                connectionName = "DISCONNECTING[" + state + "]";
                break;
            }

            case 5: {
                connectionName = "ATTEMPTING CONNECTION[" + state + "]";
                break;
            }
        }

        return connectionName;
    }

    /**
     * Returns the name for the given UUID
     *
     * @param uuid UUID to match to name
     *
     * @return Name of the UUID
     */
    public static String uuidName(UUID uuid) {

        // UUID.toString() gives lowercase hex and the case labels are uppercase, so matching is
        // case-insensitive. The returned text still shows the lowercase form.
        String str = uuid.toString().toUpperCase();
        switch ( str ) {
            case "52233523-B000-47C5-A6A9-B1833F23B0F2": {
                str = "Lupo service: " + uuid;
                break;
            }

            case "52233523-B031-47C5-A6A9-B1833F23B0F2": {
                str = "Lupo config: " + uuid;
                break;
            }

            case "52233523-B021-47C5-A6A9-B1833F23B0F2": {
                str = "Battery level: " + uuid;
                break;
            }

            case "52233523-B051-47C5-A6A9-B1833F23B0F2": {
                str = "Connection: " + uuid;
                break;
            }

            case "52233523-B041-47C5-A6A9-B1833F23B0F2": {
                str = "Custom Ad Packet: " + uuid;
                break;
            }

            case "52233523-B011-47C5-A6A9-B1833F23B0F2": {
                str = "Notification button: " + uuid;
                break;
            }

            // This is the standard Client Characteristic Configuration descriptor, written to turn
            // notifications on or off.
            case "00002902-0000-1000-8000-00805F9B34FB": {
                str = "Client config: " + uuid;
                break;
            }

            default: {
                str = "Unknown UUID: " + uuid;
                break;
            }
        }

        return str;
    }

}
