package jp.zenbenia.android.mw140bt;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int Button01=0x7f050001;
        public static final int TextView01=0x7f050002;
        public static final int bt_addr=0x7f050000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int about=0x7f040010;
        public static final int app_name=0x7f040000;
        public static final int con_mes=0x7f04000c;
        public static final int err00=0x7f040001;
        public static final int err02=0x7f040002;
        public static final int err03=0x7f040003;
        public static final int err06=0x7f040004;
        public static final int err10=0x7f040005;
        public static final int err11=0x7f040006;
        public static final int err12=0x7f040007;
        public static final int err13=0x7f040008;
        public static final int err15=0x7f040009;
        public static final int err16=0x7f04000a;
        public static final int err17=0x7f04000b;
        public static final int error=0x7f04000e;
        public static final int error_not_found=0x7f04000f;
        public static final int prn_mes=0x7f04000d;
    }
}
