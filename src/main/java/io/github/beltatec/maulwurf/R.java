package io.github.beltatec.maulwurf;

public final class R {

    private R() {
    }

    public static final class style {

        public static int Theme_Maulwurf = 2131296261;

        private style() {
        }
    }

    public static final class color {

        public static int accent = 2130837504;

        public static int background = 2130837507;

        private color() {
        }
    }

    public static final class string {

        public static int app_name = 2131230721;

        private string() {
        }
    }

    public static final class drawable {

        public static int banner = 2130968576;

        public static int icon = 2130968583;

        private drawable() {
        }
    }

    public static final class xml {

        public static int updates = 2131427328;

        private xml() {
        }
    }
}
