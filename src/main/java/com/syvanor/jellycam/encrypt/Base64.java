package com.syvanor.jellycam.encrypt;

/** Standard Base64 as EncryptMgr calls it; the work is handed on to the JDK's codec. */
public class Base64 {

    public static String encode(byte[] source) {
        // JDK basic encoder: standard alphabet, padded, no line breaks.
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    public static byte[] decode(byte[] source) throws Base64DecoderException {
        try {
            // The JDK signals bad input with an unchecked IllegalArgumentException, turned here
            // into the checked exception callers catch.
            return java.util.Base64.getDecoder().decode(source);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
