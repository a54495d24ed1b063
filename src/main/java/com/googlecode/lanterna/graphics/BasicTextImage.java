/*
 * Holds a fixed grid of cells in memory, stored row-major as cells[row][column] although every
 * accessor takes the column first. Cells never set read back as null, and indices outside the grid
 * throw ArrayIndexOutOfBoundsException.
 */
package com.googlecode.lanterna.graphics;

import com.googlecode.lanterna.TextCharacter;

/**
 * A {@link TextImage} kept in memory as a {@code columns x rows} grid of {@link TextCharacter}s.
 */
public class BasicTextImage implements TextImage {
    private final int columns;
    private final int rows;
    private final TextCharacter[][] cells;

    public BasicTextImage(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
        this.cells = new TextCharacter[rows][columns];
    }

    @Override
    public int getColumns() {
        return columns;
    }

    @Override
    public int getRows() {
        return rows;
    }

    @Override
    public TextCharacter getCharacterAt(int column, int row) {
        return cells[row][column];
    }

    @Override
    public void setCharacterAt(int column, int row, TextCharacter character) {
        cells[row][column] = character;
    }
}
