package com.galvonex.tlcsl.screenrecordlib;

public final class R {
    public static final class drawable {
        public static final int record = 0x7f02003c;
        public static final int upload_cdn = 0x7f02003d;
    }
    public static final class string {
        public static final int app_name = 0x7f060035;
        public static final int hello_blank_fragment = 0x7f06003f;
    }
}
