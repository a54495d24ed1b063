package com.googlecode.lanterna;

/**
 * A colour that a terminal cell can be drawn in, given by its red, green and blue channels (0 to 255).
 */
public interface TextColor {

    int getRed();

    int getGreen();

    int getBlue();

    /** A 24-bit colour: one byte each of red, green and blue. */
    class RGB implements TextColor {
        private final int red;
        private final int green;
        private final int blue;

        /**
         * The channels are stored unchecked, so values outside 0 to 255 are kept. RGB does not
         * override equals, so compare colours by their channels.
         */
        public RGB(int red, int green, int blue) {
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        @Override
        public int getRed() {
            return red;
        }

        @Override
        public int getGreen() {
            return green;
        }

        @Override
        public int getBlue() {
            return blue;
        }
    }
}
