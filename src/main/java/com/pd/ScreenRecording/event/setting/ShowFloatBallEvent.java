/*
 * An event object carrying one show flag. Instances come only from newInstance, since the
 * constructor is private, and there is no setter.
 */
package com.pd.ScreenRecording.event.setting;

public class ShowFloatBallEvent {

    private static short[] $ = {21078, 21101, 21098, 21106, 21059, 21097, 21098, 21092, 21105, 21063, 21092, 21097,
            21097, 21056, 21107, 21088, 21099, 21105, 21118, 21110, 21101, 21098, 21106, 21048};

    private boolean show;

    public static ShowFloatBallEvent newInstance(boolean show) {
        return new ShowFloatBallEvent(show);
    }

    private ShowFloatBallEvent(boolean show) {
        this.show = show;
    }

    public boolean isShow() {
        return show;
    }

    @Override
    public String toString() {
        // Prints a 24-character decoded prefix, then the flag's value and a closing brace.
        return $(0, 24, 20997) + show + "}";
    }

    // Decodes a string stored XOR-encoded in the table above
    private static String $(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) ($[start + index] ^ key);
        }
        return new String(chars);
    }
}
