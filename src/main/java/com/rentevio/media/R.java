package com.rentevio.media;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static final int content = 0x7f090092;

        public static final int surface = 0x7f0901ea;

        public static final int close = 0x7f090087;

        public static final int focusIndicator = 0x7f0900f1;
    }

    public static final class raw {
        private raw() {
        }

        public static final int media_codec_iframe = 0x7f100000;

        public static final int media_codec_pframe = 0x7f100001;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int rentevio__ic_focus_failed = 0x7f080067;

        public static final int rentevio__ic_focus_focused = 0x7f080068;

        public static final int rentevio__ic_focus_focusing = 0x7f080069;

        public static final int rentevio__close_window = 0x7f080066;
    }

    public static final class layout {
        private layout() {
        }

        public static final int view_global_camera = 0x7f0c00bf;
    }
}
