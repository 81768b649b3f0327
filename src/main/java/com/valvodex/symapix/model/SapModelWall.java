/*
 * Models one wall segment of a grid by its type (a cell's left or top wall) and the cell it
 * belongs to, along with a distance and a border flag. The factory returns null for negative
 * coordinates or an unknown type, and the neighbour methods rely on that null to drop walls that
 * fall off the grid's top or left edge. The head and tail lists hold the walls that meet this one
 * at its two endpoints. Walls are identified by type, row and column through an integer map key
 * and an equality check, while a static comparator orders them by distance.
 */
package com.valvodex.symapix.model;

import com.valvodex.generic.model.GenModelPosition;

import java.util.ArrayList;

public class SapModelWall
{
    public static int WallVertical = 0; // Left wall of cell.
    public static int WallHorizontal = 1; // Topmost wall of cell.
    public static int WallUnknown = -1;

    private int type;
    private int row, col;
    private boolean wallOfBorder;
    /**
     * Only compareDistance reads this, to order walls. The three-argument create leaves it at 0.
     */
    private float distance;

    public static SapModelWall create(int type, int row, int col)
    {
        return create(type, row, col, 0, false);
    }

    public static SapModelWall create(int type, int row, int col, float distance, boolean wallOfBorder)
    {
        // Only a lower bound is checked here, so the grid's far edges are not enforced.
        if (col >= 0 && row >= 0 && type != WallUnknown)
        {
            SapModelWall wall = new SapModelWall();
            wall.type = type;
            wall.row = row;
            wall.col = col;
            wall.wallOfBorder = wallOfBorder;
            wall.distance = distance;
            return wall;
        }
        return null;
    }

    public static Integer mapKey(int wallType, int row, int col)
    {
        // The row takes the bits from 12 up, the column bits 2 to 11 and the type bits 0 to 1, so
        // keys stay distinct while col is below 1024. For example, row 3, col 5, horizontal gives
        // 12288 + 20 + 1 = 12309.
        return (row << 12) + ((col << 2) + wallType);
    }

    public Integer mapKey()
    {
        return mapKey(this.type, row, col);
    }

    /**
     * Compares the same three fields as mapKey and ignores distance and the border flag.
     */
    public boolean isEqual(SapModelWall wall)
    {
        if (wall == null)
            return false;
        if (row != wall.row)
            return false;
        if (col != wall.col)
            return false;
        if (type != wall.type)
            return false;
        return true;
    }

    /**
     * Collects the walls that touch this wall's upper or left endpoint. For a vertical wall, that
     * is the top walls of this cell and the cell to its left, plus the vertical wall above. For a
     * wall at (0,0), only the horizontal wall of cell (0,0) survives.
     */
    public ArrayList<SapModelWall> getHeadWalls() // head wall of this one...
    {
        ArrayList<SapModelWall> headWalls = new ArrayList<SapModelWall>(3);
        if (type == WallVertical)
        {
            SapModelWall horizLeft = SapModelWall.create(WallHorizontal, row, col - 1);
            SapModelWall vertUp = SapModelWall.create(WallVertical, row - 1, col);
            SapModelWall horizRight = SapModelWall.create(WallHorizontal, row, col);
            if (horizLeft != null)
                headWalls.add(horizLeft);
            if (vertUp != null)
                headWalls.add(vertUp);
            if (horizRight != null)
                headWalls.add(horizRight);
        }
        else if (type == WallHorizontal)
        {
            SapModelWall vertBottom = SapModelWall.create(WallVertical, row, col);
            SapModelWall horizLeft = SapModelWall.create(WallHorizontal, row, col - 1);
            SapModelWall vertUp = SapModelWall.create(WallVertical, row - 1, col);
            if (vertBottom != null)
                headWalls.add(vertBottom);
            if (horizLeft != null)
                headWalls.add(horizLeft);
            if (vertUp != null)
                headWalls.add(vertUp);
        }
        return headWalls;
    }

    /**
     * Mirrors getHeadWalls at the lower or right endpoint. A vertical wall looks one row down, and
     * a horizontal wall looks one column right.
     */
    public ArrayList<SapModelWall> getTailWalls() // tail wall for this one....
    {
        ArrayList<SapModelWall> tailWalls = new ArrayList<SapModelWall>(3);
        if (type == WallVertical)
        {
            SapModelWall horizLeft = SapModelWall.create(WallHorizontal, row + 1, col - 1);
            SapModelWall vertBottom = SapModelWall.create(WallVertical, row + 1, col);
            SapModelWall horizRight = SapModelWall.create(WallHorizontal, row + 1, col);
            if (horizLeft != null)
                tailWalls.add(horizLeft);
            if (vertBottom != null)
                tailWalls.add(vertBottom);
            if (horizRight != null)
                tailWalls.add(horizRight);
        }
        else if (type == WallHorizontal)
        {
            // Vertical wall of the cell above and to the right, which is the segment rising from
            // this wall's right end. At row 0, create drops it.
            SapModelWall vertUp = SapModelWall.create(WallVertical, row - 1, col + 1);
            SapModelWall horizRight = SapModelWall.create(WallHorizontal, row, col + 1);
            SapModelWall vertBottom = SapModelWall.create(WallVertical, row, col + 1);
            if (vertUp != null)
                tailWalls.add(vertUp);
            if (horizRight != null)
                tailWalls.add(horizRight);
            if (vertBottom != null)
                tailWalls.add(vertBottom);
        }
        return tailWalls;
    }

    /**
     * Vertical walls give the cell to the left and horizontal walls the cell above. For column 0
     * or row 0 this yields a negative index, because no create check runs here.
     */
    public GenModelPosition getCellWithRightOrBottomWall() // cell whose right or bottom wall this is...
    {
        if (type == WallVertical) // right...
            return new GenModelPosition(row, col - 1);
        else if (type == WallHorizontal) // bottom...
            return new GenModelPosition(row - 1, col);
        return null;
    }

    /**
     * A wall is stored on the cell whose left or top side it forms, so both types return the
     * wall's own row and column.
     */
    public GenModelPosition getCellWithLeftOrUpWall() // cell with left or top wall...
    {
        if (type == WallVertical) // left...use this cell...
            return new GenModelPosition(row, col);
        else if (type == WallHorizontal) // top..
            return new GenModelPosition(row, col);
        return null;
    }

    /**
     * Nulls sort before any wall; walls compare by distance, e.g. 2.7 against 2.0 gives 1.
     */
    public static int compareDistance(SapModelWall wall1, SapModelWall wall2)
    {
        if (wall1 == null)
            return (wall2 == null) ? 0 : -1;
        else if (wall2 == null)
            return 1;
        else
            return Float.compare(wall1.getDistance(), wall2.getDistance());
    }

    public int getCol()
    {
        return this.col;
    }

    public float getDistance()
    {
        return this.distance;
    }

    public int getRow()
    {
        return this.row;
    }

    public int getType()
    {
        return this.type;
    }

    public boolean getWallOfBorder()
    {
        return this.wallOfBorder;
    }
}
