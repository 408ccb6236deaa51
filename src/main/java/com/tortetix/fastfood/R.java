package com.tortetix.fastfood;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int heart=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int logo=0x7f020002;
        public static final int refresh=0x7f020003;
        public static final int search=0x7f020004;
        public static final int share=0x7f020005;
    }
    public static final class id {
        public static final int MyWebview=0x7f060000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_dashpage=0x7f050003;
        public static final int app_domain=0x7f050001;
        public static final int app_homepage=0x7f050005;
        public static final int app_name=0x7f050004;
        public static final int app_tag=0x7f050000;
        public static final int search_hint=0x7f050002;
    }
    public static final class xml {
        public static final int searchable=0x7f040000;
    }
}
