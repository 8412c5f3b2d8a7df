package com.syrotor.lite.threading.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 text, the form of encoded report values and of the native crash files' id.
 */
public final class TextCodec {
    private TextCodec() {
    }

    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Decodes base64 bytes, with android.util.Base64's flags.
     */
    public static byte[] decode(byte[] encoded, int flags) {
        return Base64.decode(encoded, flags);
    }
}
