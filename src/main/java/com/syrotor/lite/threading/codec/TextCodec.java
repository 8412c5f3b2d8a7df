package com.syrotor.lite.threading.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 text, the form of encoded report values.
 */
public final class TextCodec {
    private TextCodec() {
    }

    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
