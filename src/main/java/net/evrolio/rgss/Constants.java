package net.evrolio.rgss;

public class Constants {
    public static class Keys {
        /**
         * The name of an SDL scancode that the key lists offer: 4 to 29 are A to Z, 40 Return, 41
         * Escape and 44 Space. Any other code reads as its number.
         */
        public static String toString(int scancode) {
            if (scancode >= 4 && scancode <= 29) {
                return String.valueOf((char) ('A' + scancode - 4));
            }

            switch (scancode) {
                case 40:
                    return "Return";
                case 41:
                    return "Escape";
                case 44:
                    return "Space";
            }

            return String.valueOf(scancode);
        }
    }
}
