package com.brinedor.videoPlayer.util;

import java.nio.charset.StandardCharsets;

/**
 * Turns the cached String values into bytes and back (UTF-8).
 */
public class ObjectSerializer {

    public byte[] serialize(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public Object deserialize(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
