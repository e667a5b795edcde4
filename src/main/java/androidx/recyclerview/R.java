package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int recyclerViewStyle   = 0x7F0303AC;
        public static final int fastScrollEnabled   = 0x7F0301CD;
        public static final int layoutManager       = 0x7F030285;
        public static final int reverseLayout       = 0x7F0303B2;
        public static final int spanCount           = 0x7F0303EA;
        public static final int stackFromEnd        = 0x7F0303F5;
        public static final int fastScrollVerticalThumbDrawable   = 0x7F0301D0;
        public static final int fastScrollVerticalTrackDrawable   = 0x7F0301D1;
        public static final int fastScrollHorizontalThumbDrawable = 0x7F0301CE;
        public static final int fastScrollHorizontalTrackDrawable = 0x7F0301CF;
    }

    public static final class dimen {
        private dimen() {}

        public static final int fastscroll_default_thickness               = 0x7F060096;
        public static final int fastscroll_margin                          = 0x7F060097;
        public static final int fastscroll_minimum_range                   = 0x7F060098;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7F0600A3;
        public static final int item_touch_helper_swipe_escape_max_velocity = 0x7F0600A4;
        public static final int item_touch_helper_swipe_escape_velocity     = 0x7F0600A5;
    }

    public static final class id {
        private id() {}

        public static final int item_touch_helper_previous_elevation = 0x7F080125;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] RecyclerView = {            0x010100C4,
            0x010100EB,
            0x010100F1,
            0x7F0301CD,
            0x7F0301CE,
            0x7F0301CF,
            0x7F0301D0,
            0x7F0301D1,
            0x7F030285,
            0x7F0303B2,
            0x7F0303EA,
            0x7F0303F5 };
        public static final int RecyclerView_android_orientation                 = 0x00000000;
        public static final int RecyclerView_android_clipToPadding               = 0x00000001;
        public static final int RecyclerView_android_descendantFocusability    = 0x00000002;
        public static final int RecyclerView_fastScrollEnabled                 = 0x00000003;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 0x00000004;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 0x00000005;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable   = 0x00000006;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable   = 0x00000007;
        public static final int RecyclerView_layoutManager                     = 0x00000008;
        public static final int RecyclerView_reverseLayout                     = 0x00000009;
        public static final int RecyclerView_spanCount                         = 0x0000000A;
        public static final int RecyclerView_stackFromEnd                      = 0x0000000B;
    }
}
