package com.brasator.photo.editor;

public final class R {

    private R() {
    }

    public static final class color {
        public static int stroke_color = 2131101247;

        private color() {
        }
    }

    public static final class dimen {
        public static int stroke_size = 2131166282;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int photo_editor_delete = 2131231459;

        private drawable() {
        }
    }

    public static final class raw {
        public static int photo_editor_delete = 2132017158;

        private raw() {
        }
    }
}
