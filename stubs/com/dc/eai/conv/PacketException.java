/*
 * Stand-in for the bus platform's PacketException: unchecked, with a message and
 * named "scene" details appended by addScene.
 */
package com.dc.eai.conv;

import java.util.LinkedHashMap;
import java.util.Map;

public class PacketException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final Map<String, String> scenes = new LinkedHashMap<String, String>();

    public PacketException(String message) {
        super(message);
    }

    public void addScene(String key, String value) {
        scenes.put(key, value);
    }

    public String getMessage() {
        if (scenes.isEmpty()) return super.getMessage();
        StringBuilder sb = new StringBuilder(String.valueOf(super.getMessage()));
        for (Map.Entry<String, String> e : scenes.entrySet()) {
            sb.append(" [").append(e.getKey()).append(e.getValue()).append(']');
        }
        return sb.toString();
    }
}
