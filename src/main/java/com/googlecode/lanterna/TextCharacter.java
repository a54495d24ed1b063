package com.googlecode.lanterna;

/**
 * One character of a terminal cell, with the foreground colour it is drawn in and the background colour
 * behind it.
 */
public class TextCharacter {
    private final char character;
    private final TextColor foregroundColor;
    private final TextColor backgroundColor;

    /**
     * No null checks are made, so a cell's colours are exactly what the caller passed.
     */
    private TextCharacter(char character, TextColor foregroundColor, TextColor backgroundColor) {
        this.character = character;
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
    }

    /**
     * @return an array holding the one {@link TextCharacter} for {@code c} in the given colours
     */
    public static TextCharacter[] fromCharacter(char c, TextColor foreground, TextColor background) {
        // Returns a one-element array, so callers take index 0. With the constructor private, this
        // factory is the only way to build a TextCharacter.
        return new TextCharacter[] { new TextCharacter(c, foreground, background) };
    }

    public char getCharacter() {
        return character;
    }

    public TextColor getForegroundColor() {
        return foregroundColor;
    }

    public TextColor getBackgroundColor() {
        return backgroundColor;
    }
}
