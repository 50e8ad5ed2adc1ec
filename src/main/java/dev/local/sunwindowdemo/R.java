package dev.local.sunwindowdemo;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int launcher_background = 0x7f020004;
        public static int launcher_foreground = 0x7f020005;
        public static int nc_pinned_window_button_background_color = 0x7f020006;
        public static int nc_pinned_window_button_color = 0x7f020007;
        public static int nc_pinned_window_dim_color = 0x7f020008;
    }

    public static final class dimen {
        private dimen() {}

        public static int nc_pinned_window_menu_corner_radius_large = 0x7f030007;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_barrage_notes = 0x7f040000;
        public static int ic_call_blocking = 0x7f040005;
        public static int ic_edge_touch = 0x7f040008;
        public static int ic_game = 0x7f040009;
        public static int ic_game_apps = 0x7f04000a;
        public static int ic_game_arrow_back = 0x7f04000b;
        public static int ic_game_brightness_6 = 0x7f04000c;
        public static int ic_game_chat_bubble = 0x7f04000d;
        public static int ic_game_close = 0x7f04000e;
        public static int ic_game_do_not_disturb_on = 0x7f04000f;
        public static int ic_game_more_horiz = 0x7f040010;
        public static int ic_game_pause = 0x7f040011;
        public static int ic_game_play_arrow = 0x7f040012;
        public static int ic_game_screen_record = 0x7f040013;
        public static int ic_game_screen_rotation = 0x7f040014;
        public static int ic_game_screenshot = 0x7f040015;
        public static int ic_game_settings = 0x7f040016;
        public static int ic_game_skip_next = 0x7f040017;
        public static int ic_game_skip_previous = 0x7f040018;
        public static int ic_game_volume_off = 0x7f040019;
        public static int ic_game_volume_up = 0x7f04001a;
        public static int ic_game_wifi = 0x7f04001b;
        public static int ic_game_wifi_off = 0x7f04001c;
        public static int ic_launcher_foreground = 0x7f04001d;
        public static int ic_motion = 0x7f04001e;
        public static int ic_qs_airplane = 0x7f04001f;
        public static int ic_qs_battery_saver = 0x7f040020;
        public static int ic_qs_current_window = 0x7f040021;
        public static int ic_qs_dark_mode = 0x7f040022;
        public static int ic_qs_flashlight = 0x7f040023;
        public static int ic_shortcut_window = 0x7f040024;
        public static int ic_suggestion_awake = 0x7f040025;
        public static int ic_suggestion_bluetooth = 0x7f040026;
        public static int ic_suggestion_link = 0x7f040027;
        public static int ic_suggestion_location = 0x7f040028;
        public static int ic_suggestion_navigation = 0x7f040029;
        public static int ic_suggestion_otp = 0x7f04002a;
        public static int ic_suggestion_rotate = 0x7f04002b;
        public static int ic_suggestion_torch = 0x7f04002c;
        public static int ic_suggestion_torch_off = 0x7f04002d;
        public static int ic_suggestion_tune = 0x7f04002e;
        public static int icon_lab_foreground = 0x7f04002f;
        public static int icon_lab_foreground_shifted = 0x7f040030;
        public static int nc_pinned_window_button_shape = 0x7f040031;
        public static int nc_pinned_window_menu_shape = 0x7f040032;
        public static int nc_pinned_window_mute = 0x7f040033;
        public static int nc_pinned_window_scale_large = 0x7f040034;
        public static int nc_pinned_window_scale_small = 0x7f040035;
        public static int nc_pinned_window_unmute = 0x7f040036;
    }

    public static final class id {
        private id() {}

        public static int menu_background = 0x7f05003b;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}

        public static int accessibility_description = 0x7f090000;
        public static int app_name = 0x7f090002;
        public static int description = 0x7f09000f;
        public static int shortcut_window = 0x7f09005a;
        public static int shortcut_window_long = 0x7f09005b;
    }

    public static final class style {
        private style() {}

        public static int Theme_NativeComplements = 0x7f0a0009;
    }

    public static final class xml {
        private xml() {}

        public static int shortcuts = 0x7f0c0000;
    }
}
