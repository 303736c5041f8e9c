package com.example.ezbeanz;

public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131035057;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165330;
        public static int ic_launcher_foreground = 2131165331;

        private drawable() {
        }
    }

    public static final class id {
        public static int continue_to_site = 2131230855;
        public static int main = 2131230973;
        public static int nameLabel = 2131231032;
        public static int previewOutput = 2131231092;
        public static int printer_key = 2131231093;
        public static int printer_name = 2131231094;
        public static int save_settings_button = 2131231111;
        public static int status = 2131231167;
        public static int test_printer_button = 2131231189;
        public static int textView = 2131231197;
        public static int textView4 = 2131231198;
        public static int textView5 = 2131231199;
        public static int user_name = 2131231234;
        public static int webview = 2131231246;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int asset_statements = 2131689502;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_EZBeanZ = 2131755096;
        public static int Theme_EZBeanZ = 2131755628;
        public static int buttonStyle = 2131756239;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }

    private R() {
    }
}
