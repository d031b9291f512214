/* Stand-in for the pelvatix ads SDK core's error: who reports it, what happened and a code. */
package com.pelvatix.ads;

public class ErrorInfo {
    private final String who;
    private final String description;
    private final int code;

    public ErrorInfo(String who, String description, int code) {
        this.who = who;
        this.description = description;
        this.code = code;
    }

    @Override
    public String toString() {
        return "ErrorInfo{who=" + who + ", description=" + description + ", code=" + code + "}";
    }
}
