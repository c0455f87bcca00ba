/*
 * Stand-in for com.ble.api.DataUtil of the BLE module maker's SDK (served by no registry),
 * written from the app's calls (logs, and magic/ble/Data's password frames).
 */
package com.ble.api;

public class DataUtil {

    /**
     * Bytes as upper-case hex pairs separated by spaces, e.g. "B8 04 E3"; null gives "null".
     */
    public static String byteArrayToHex(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Hex pairs, most significant first, to bytes: "3c02000004d2" gives {0x3C, 0x02, 0x00, 0x00,
     * 0x04, 0xD2}. Either case is accepted; a last odd digit is ignored.
     */
    public static byte[] hexToByteArray(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * The eight bits of b, most significant first, e.g. 0x05 gives "00000101".
     */
    public static String byteToBinaryString(byte b) {
        StringBuilder sb = new StringBuilder(8);
        for (int i = 7; i >= 0; i--) {
            sb.append((b >> i) & 1);
        }
        return sb.toString();
    }
}
