package br.com.dortarex.dvr;

/**
 * Classe R - recursos do app (strings, drawables, etc.).
 */
public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int roxo = 2131034885;
        public static int roxo_escuro = 2131034886;
        public static int fundo_escuro = 2131034216;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165349;
        public static int ic_launcher_foreground = 2131165350;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int gcm_defaultSenderId = 2131755079;
        public static int google_api_key = 2131755080;
        public static int google_app_id = 2131755081;
        public static int google_crash_reporting_api_key = 2131755082;
        public static int google_storage_bucket = 2131755083;
        public static int project_id = 2131755192;
    }

    public static final class style {
        private style() {}
        public static int Theme_SistemaCameras = 2131821172;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131951616;
    }
}
