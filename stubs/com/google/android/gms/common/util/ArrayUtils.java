package com.google.android.gms.common.util;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for Play services' ArrayUtils, which can't be had here: the two members the app calls.
 */
public final class ArrayUtils {

    public static byte[] concatByteArrays(byte[]... arrays) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] array : arrays) {
            out.write(array, 0, array.length);
        }
        return out.toByteArray();
    }

    public static boolean contains(int[] array, int value) {
        if (array != null) {
            for (int item : array) {
                if (item == value) return true;
            }
        }
        return false;
    }
}
