package com.ss.android.downloadlib.addownload.speed;

/**
 * Outcome of an open attempt: 1 opened by URL, 2 URL failed, 3 opened by package, 4 package open
 * failed, 5 store opened, 6 store failed, 7 nothing to open.
 */
public class JumpResult {
    private final int type;
    private final int code;
    private final String message;

    public JumpResult(int type) {
        this(type, 0, null);
    }

    public JumpResult(int type, int code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
