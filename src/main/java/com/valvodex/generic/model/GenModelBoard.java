package com.valvodex.generic.model;

import com.valvodex.generic.format.GenFormatData;
import com.valvodex.generic.format.GenFormatSave;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A board of cells in rows and columns. Each cell has an index (set by the game's board with
 * setCellIndex) and a solution, current and initial value; the board is solved when every current
 * value equals its solution.
 */
public abstract class GenModelBoard<T> {
    /**
     * Returned by getCellIndex for null or unregistered positions.
     */
    public static final int NULL_INDEX = Integer.MIN_VALUE;

    /**
     * Subclasses fill these lists. They are empty after init, and setCellCurrent throws until the
     * current list holds the index.
     */
    protected ArrayList<T> cellsSolutionArray;
    protected ArrayList<T> cellsCurrentArray;
    protected ArrayList<T> cellsInitialArray;

    private int rowsCount;
    private int colsCount;
    private HashMap<String, Integer> cellIndexes;
    private HashMap<Integer, GenModelPosition> cellPositions;
    private int solvedCellsCount;

    /**
     * Sizes come from data, or 0 for both without it. This leaves the cell lists empty and
     * discards earlier indexes and the solved count.
     */
    public void init(GenFormatData data, GenFormatSave save) {
        rowsCount = data == null ? 0 : data.getHeight();
        colsCount = data == null ? 0 : data.getWidth();
        cellsSolutionArray = new ArrayList<>();
        cellsCurrentArray = new ArrayList<>();
        cellsInitialArray = new ArrayList<>();
        cellIndexes = new HashMap<>();
        cellPositions = new HashMap<>();
        solvedCellsCount = 0;
    }

    /**
     * The value of an empty cell.
     */
    public abstract T nullValue();

    /**
     * Registering a position again replaces its index, but the old index still maps to that
     * position.
     */
    public void setCellIndex(int index, int row, int col) {
        GenModelPosition position = new GenModelPosition(row, col);
        cellIndexes.put(position.mapKey(), index);
        cellPositions.put(index, position);
    }

    /**
     * The index of the cell at the position, or NULL_INDEX off the grid.
     */
    public int getCellIndex(GenModelPosition position) {
        if (position == null) return NULL_INDEX;
        Integer index = cellIndexes.get(position.mapKey());
        return index == null ? NULL_INDEX : index;
    }

    public GenModelPosition getCellPosition(int index) {
        return cellPositions.get(index);
    }

    /**
     * Sets a cell's current value; with updateSolved the solved count is worked out again.
     */
    public void setCellCurrent(int index, T value, boolean updateSolved) {
        // Without updateSolved, the stored count and getIsSolved stay as they were until
        // calculateSolvedCellsCount runs.
        cellsCurrentArray.set(index, value);
        if (updateSolved) calculateSolvedCellsCount();
    }

    public T getCellCurrent(int index) {
        return cellsCurrentArray.get(index);
    }

    /**
     * Counts the cells whose current value equals their solution.
     */
    public int calculateSolvedCellsCount() {
        int count = 0;
        // Only indexes present in both lists are compared.
        for (int i = 0; i < cellsCurrentArray.size() && i < cellsSolutionArray.size(); i++) {
            T current = cellsCurrentArray.get(i);
            // Empty cells never count, even where the solution is the empty value too.
            if (current != null && !current.equals(nullValue()) && current.equals(cellsSolutionArray.get(i))) count++;
        }
        solvedCellsCount = count;
        return count;
    }

    public int getCellsCount() {
        // This is rows times columns, not the cell list sizes. With 3 rows and 4 columns,
        // getIsSolved needs 12 solved cells.
        return rowsCount * colsCount;
    }

    public int getRowsCount() {
        return rowsCount;
    }

    public int getColsCount() {
        return colsCount;
    }

    public boolean getIsSolved() {
        // A board with no cells is never solved.
        return getCellsCount() > 0 && solvedCellsCount == getCellsCount();
    }
}
