/*
 * Static byte helpers for logging and slicing: bytesToStr writes two uppercase hex digits and a
 * space per byte.
 */
package com.beldera.utils;

import java.util.Arrays;

public class DataUtils
{
    //字节转十六进制文本，如 "18 11 "
    public static String bytesToStr(byte[] data)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++)
        {
            sb.append(String.format("%02X ", data[i] & 0xff));
        }
        return sb.toString();
    }

    public static byte[] getSubBytes(byte[] data, int offset, int count)
    {
        // count is a length, not an end index. An end past data.length pads the result with zeros,
        // and a negative count throws.
        return Arrays.copyOfRange(data, offset, offset + count);
    }
}
