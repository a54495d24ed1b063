package com.googlecode.lanterna.graphics;

import com.googlecode.lanterna.TextCharacter;

/**
 * A rectangle of terminal cells, {@link #getColumns()} wide and {@link #getRows()} high, each holding one
 * {@link TextCharacter}.
 */
public interface TextImage {

    int getColumns();

    int getRows();

    /**
     * Arguments are column then row, that is x then y.
     */
    TextCharacter getCharacterAt(int column, int row);

    void setCharacterAt(int column, int row, TextCharacter character);
}
