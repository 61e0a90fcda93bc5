/*
 * Transforms strings by XOR with a fixed repeating key and carries the bytes as Base64 text.
 * `decrypt` undoes `encrypt` because XOR with the same key byte cancels itself. Null or empty
 * input gives "", and so does any caught failure.
 */
package com.syvanor.jellycam.encrypt;

import java.io.UnsupportedEncodingException;

public class EncryptMgr {

    private static final byte [] realKey  = {
            0x07, 0x38, 0x06, 0x37, 0x10, 0x49, 0x68, 0x2a, 0x0d, 0x64, 0x1d, 0x08, 0x16, 0x36, 0x25, 0x0F
    };

    public static String encrypt(String text) {

        if (text == null || text.length() < 1) {
            return "";
        }

        try {
            // `getBytes()` uses the platform default charset, which is UTF-8 on Android and so
            // matches the UTF-8 decoding in `decrypt`.
            int nLen = text.getBytes().length;
            byte[] bytes = new byte[nLen];
            int nKeyLen = realKey.length;
            int nKey = 0;
            // XOR with the repeating key, then Base64-encode
            for (int i = 0; i < nLen; i++)
            {
                // The key index wraps, so byte i is XORed with `realKey[i % realKey.length]`.
                if (nKey == nKeyLen)
                {
                    nKey = 0;
                }

                bytes[i] = (byte) (text.getBytes()[i] ^ realKey[nKey]);
                nKey++;
            }

            return Base64.encode(bytes);
        } catch (Exception e) {
        }

        return "";
    }

    public static String decrypt(String text) {
        if (text == null || text.length() < 1) {
            return "";
        }

        try {
            // Trimming strips surrounding whitespace and line breaks before Base64 decoding.
            byte[] bytes = Base64.decode(text.trim().getBytes("UTF-8"));
            byte[] result = new byte[bytes.length];
            int nLen = bytes.length;
            int nKeyLen = realKey.length;
            int nKey = 0;
            // The same wrapping key walk as in `encrypt` restores the original bytes one position
            // at a time.
            for (int i = 0; i < nLen; i++)
            {
                if (nKey == nKeyLen)
                {
                    nKey = 0;
                }

                result[i] = (byte) (bytes[i] ^ realKey[nKey]);
                nKey++;
            }

            return new String(result, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Base64DecoderException e) {
            e.printStackTrace();
        }
        // Reached only after an encoding or Base64 error, which returns "" just like empty input.
        return "";
    }
}
