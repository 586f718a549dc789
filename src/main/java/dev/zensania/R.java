package dev.zensania;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f090001;
        public static int activity_call = 0x7f090000;

        private layout() {}
    }

    public static final class id {
        public static int main = 0x7f07004d;
        public static int status = 0x7f070061;
        public static int setup = 0x7f07005e;
        public static int settings = 0x7f07005d;
        public static int scroll = 0x7f07005b;
        public static int edit = 0x7f07003e;
        public static int btn_edit = 0x7f07002f;
        public static int btn_redo = 0x7f070033;
        public static int btn_send = 0x7f070035;
        public static int btn_type = 0x7f070037;
        public static int server = 0x7f07005c;
        public static int token = 0x7f070076;
        public static int name = 0x7f07004f;
        public static int min_minutes = 0x7f07004e;
        public static int voice = 0x7f07007d;
        public static int voice_test = 0x7f07007e;
        public static int language = 0x7f070049;
        public static int btn_type_send = 0x7f070038;
        public static int type_row = 0x7f070077;
        public static int open_calls = 0x7f070055;
        public static int talk_row = 0x7f070070;
        public static int btn_more = 0x7f070032;
        public static int alts = 0x7f070028;
        public static int answer = 0x7f070029;
        public static int btn_accept = 0x7f07002d;
        public static int btn_decline = 0x7f07002e;
        public static int btn_hangup = 0x7f070030;
        public static int btn_mic = 0x7f070031;
        public static int btn_repeat = 0x7f070034;
        public static int btn_speaker = 0x7f070036;
        public static int checks = 0x7f070039;
        public static int confirm_row = 0x7f07003b;
        public static int enabled = 0x7f070040;
        public static int ring_row = 0x7f070059;
        public static int save = 0x7f07005a;
        public static int summary = 0x7f070062;
        public static int test = 0x7f070071;

        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0001;
        public static int gcm_defaultSenderId = 0x7f0c001c;
        public static int google_api_key = 0x7f0c001d;
        public static int google_app_id = 0x7f0c001e;
        public static int google_crash_reporting_api_key = 0x7f0c001f;
        public static int google_storage_bucket = 0x7f0c0020;
        public static int project_id = 0x7f0c0021;

        private string() {}
    }

    public static final class drawable {
        public static int ic_call = 0x7f060015;
        public static int ic_call_end = 0x7f06001c;
        public static int ic_keyboard = 0x7f06001d;
        public static int ic_launcher_foreground = 0x7f06001e;
        public static int ic_mic = 0x7f06001f;
        public static int ic_replay = 0x7f060020;
        public static int ic_speaker = 0x7f060021;
        public static int pill_claude = 0x7f06002f;
        public static int pill_dark = 0x7f060030;
        public static int round_claude = 0x7f060031;
        public static int round_dark = 0x7f060032;
        public static int round_green = 0x7f060033;
        public static int round_red = 0x7f060034;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0d0000;
        public static int CallTheme = 0x7f0d0001;
        public static int PillButton = 0x7f0d0002;
        public static int RoundButton = 0x7f0d0003;

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;

        private mipmap() {}
    }

    public static final class color {
        public static int green = 0x7f040013;
        public static int red = 0x7f040017;
        public static int claude = 0x7f040007;
        public static int button_dark = 0x7f040002;
        public static int call_bg = 0x7f040003;
        public static int call_fg = 0x7f040004;
        public static int launcher_bg = 0x7f040014;

        private color() {}
    }
}
