package de.selvolin.android.util;

public final class R {
    private R() {}

    /**
     * Resource fields for anim.
     */
    public static final class anim {
        public static final int fade_in = 2130772000;
        public static final int fade_in_from_down = 2130772001;
        public static final int fade_out = 2130772002;
        public static final int fade_out_to_down = 2130772003;
        public static final int to_middle = 2130772008;

        private anim() {}
    }

    /**
     * Resource fields for xml.
     */
    public static final class xml {
        public static final int file_provider_paths = 2132082689;

        private xml() {}
    }
}
