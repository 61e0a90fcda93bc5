package com.syvanor.jellycam.encrypt;

/** Thrown when the text given to Base64.decode is not Base64. */
public class Base64DecoderException extends Exception {

    /**
     * The message is the decoder's own error text, passed through.
     */
    public Base64DecoderException(String message) {
        super(message);
    }
}
