/*
 * Keeps a grid of cells split into regions by walls on cell edges, where each dot covers one, two
 * or four cells. init resets every map and calls initCells, which fills the solution, current and
 * initial cell arrays and records which cells each dot covers. initCells then walls off the whole
 * outer border and replays the walls and marks of an unsolved save. Each wall added through
 * addWall starts a flood fill from both cells beside it, and every closed side that reaches at
 * most one dot becomes a region whose cells take that dot's id. The per-side wall lists, dotsMap
 * and workingRegionCells are read by the fill, so they must be built before the first addWall
 * call.
 */
package com.valvodex.symapix.model;

import com.valvodex.generic.format.GenFormatData;
import com.valvodex.generic.format.GenFormatSave;
import com.valvodex.generic.model.GenModelBoard;
import com.valvodex.generic.model.GenModelPosition;
import com.valvodex.symapix.format.SapFormatData;
import com.valvodex.symapix.format.SapFormatDot;
import com.valvodex.symapix.format.SapFormatSave;

import java.util.ArrayList;
import java.util.HashMap;

public class SapModelBoard extends GenModelBoard<Integer>{
	/**
	 * Per-cell wall lists indexed by cell index, null where that side of the cell has no wall; the
	 * flood fill reads them to decide which neighbours it may step to.
	 */
	private ArrayList<SapModelWall> upWalls;
	private ArrayList<SapModelWall> bottomWalls;
	private ArrayList<SapModelWall> leftWalls;
	private ArrayList<SapModelWall> rightWalls;
	
	/**
	 * Marked cells keyed by the position's mapKey; completing a region removes the marks on its
	 * cells.
	 */
	private HashMap<String, GenModelPosition> marks;
	private  HashMap<Integer, SapFormatDot> dots;
	/**
	 * For each dot id, the walls on the outline of the cells that dot covers, keyed by wall
	 * mapKey.
	 */
	private HashMap<Integer, HashMap<Integer, SapModelWall>> dotsWalls;
	private boolean addSymmetricalWalls;
	private boolean autoSolveStartingPoints;
	private boolean startingPointsSolved;
	/**
	 * Completed regions keyed by dot id; regions without a dot are stored under distinct negative
	 * ids chosen in completeRegion.
	 */
	private HashMap<Integer, SapModelRegion> regions;
	/**
	 * Cell indices grouped by their solution value, in row-major order.
	 */
	private  HashMap<Integer, ArrayList<Integer>> regionsCells;
	private HashMap<Integer, SapModelWall> walls;
	private ArrayList<SapFormatDot> dotsMap;
	/**
	 * Used as a set of cell indices visited by the current flood fill; the stored value is never
	 * read.
	 */
	private HashMap<Integer, Integer> workingRegionCells;
	/**
	 * Id of the first dot met by the current flood fill, or -1 when none has been met yet.
	 */
	private int workingRegionDotId;

	/**
	 * Side a flood-fill step came from, so that step does not turn straight back; DirectionUnknown
	 * marks the starting cell.
	 */
	public static int DirectionUnknown = -1;
	public static int DirectionUp = 0;
	public static int DirectionBottom = 1;
	public static int DirectionLeft = 2;
	public static int DirectionRight = 3;
	
	private int cellsIndexesCount;

	/**
	 * Cell count of the largest group in regionsCells, that is, the largest region in the
	 * solution.
	 */
	private int biggestRegion;
	
	
	@Override
	public void init(GenFormatData data, GenFormatSave save){
		// The superclass is initialised first because initCells fills its cell arrays and uses its
		// index and position helpers.
		super.init(data, save);
		walls = new HashMap<Integer, SapModelWall>();
		marks = new HashMap<String, GenModelPosition>();
		dots = new HashMap<Integer, SapFormatDot>();
		regions = new HashMap<Integer, SapModelRegion>();
		regionsCells = new HashMap<Integer, ArrayList<Integer>>();
		dotsWalls = new HashMap<Integer, HashMap<Integer, SapModelWall>>();
		upWalls = new ArrayList<SapModelWall>(); 
		bottomWalls = new ArrayList<SapModelWall>(); 
		leftWalls = new ArrayList<SapModelWall>(); 
		rightWalls = new ArrayList<SapModelWall>();
		
		dotsMap = new ArrayList<SapFormatDot>();
		workingRegionCells = new HashMap<Integer, Integer>();
		initCells(data, save);

	}
	@Override
	public Integer nullValue() {
		// Cell value for "no region": unsolved cells, cells of a region without a dot, and initial
		// values all use -1.
		return -1;
	}
	private void initCells(GenFormatData data, GenFormatSave save) {
		SapFormatData symapixData = (SapFormatData) data;
		SapFormatSave symapixSave = (SapFormatSave) save;
		// With data or save missing, the board keeps only the empty collections made in init.
		if (symapixData == null || symapixSave == null) 
			return;
		regions.clear();
		cellsIndexesCount = symapixData.getWidth() * symapixData.getHeight();
		Integer nullValue = nullValue();
		regionsCells.clear();
		// The arrays are filled with null first because set on an ArrayList needs an existing
		// element at that index.
		for (int i = 0; i < symapixData.getHeight() * symapixData.getWidth(); i++){
			cellsSolutionArray.add(null);
			cellsCurrentArray.add(null);
			cellsInitialArray.add(null);
		}
		int cellIndex = -1;
		for (int i = 0; i < symapixData.getHeight(); i++) {
			ArrayList<Integer> solutionRow = symapixData.getSolution().getRows().get(i);
			for (int j = 0; j < symapixData.getWidth(); j++) {
				cellIndex++;
				Integer solutionValue = solutionRow.get(j);
				cellsSolutionArray.set(cellIndex, solutionValue);
				// A solved save shows the solution right away; otherwise every cell starts at the
				// null value and is filled in as regions close.
				Integer currentValue = symapixSave.isSolved() ? solutionRow.get(j): nullValue; 
				cellsCurrentArray.set(cellIndex, currentValue);
				cellsInitialArray.set(cellIndex, nullValue);
				setCellIndex(cellIndex, i, j);
				// The solution value of a cell is used as its region key, so cells with the same
				// value end up in one regionsCells list.
				Integer region = solutionRow.get(j);
				ArrayList<Integer> indices = regionsCells.get(region);
				if (indices == null)
					indices = new ArrayList<Integer>();
				indices.add(cellIndex);
				regionsCells.put(region, indices);
			}
		}
			
		dots.clear();	
		dotsMap.clear();
		// One slot per cell, null where no dot covers the cell.
		for (int i = 0; i < cellsIndexesCount; i++) {			
			dotsMap.add(null);								
		}
		// every cell covered by a dot points to that dot
		for (SapFormatDot dot : symapixData.getDots()){
		if (dot == null) 
			continue;
		dots.put(dot.getDotId(), dot);
		// A shifted dot sits on the edge or corner between cells, so it covers the cell at (x, y)
		// plus the cell to the right, the cell below, or all four cells of the 2x2 block.
		if (dot.getShift() == SapFormatDot.DotShiftCenter) {				
			dotsMap.set(getCellIndex(new GenModelPosition(dot.getY(), dot.getX())), dot);
		}
		else if (dot.getShift() == SapFormatDot.DotShiftRight) {
			dotsMap.set(getCellIndex(new GenModelPosition(dot.getY(), dot.getX())), dot);
			dotsMap.set(getCellIndex(new GenModelPosition(dot.getY(), dot.getX()+1)), dot);								
		}
		else if (dot.getShift() == SapFormatDot.DotShiftBottom) {
			dotsMap.set(getCellIndex(new GenModelPosition(dot.getY(), dot.getX())), dot);
			dotsMap.set(getCellIndex(new GenModelPosition(dot.getY()+1, dot.getX())), dot);			
		}
		else if (dot.getShift() == SapFormatDot.DotShiftBottomRight) {
			dotsMap.set(getCellIndex(new GenModelPosition(dot.getY(), dot.getX())), dot);
			dotsMap.set(getCellIndex(new GenModelPosition(dot.getY()+1, dot.getX())), dot);
			dotsMap.set(getCellIndex(new GenModelPosition(dot.getY(), dot.getX()+1)), dot);
			dotsMap.set(getCellIndex(new GenModelPosition(dot.getY()+1, dot.getX()+1)), dot);
		}
		}			
		biggestRegion = 0;
		// Example: solution groups of 3, 5 and 2 cells leave biggestRegion at 5.
		for (ArrayList<Integer> indices : regionsCells.values()) {
			if (indices == null)
				continue;
			if (indices.size() > biggestRegion) { 
				biggestRegion = indices.size();
			}
		}
		
		walls.clear();
		upWalls.clear();
		bottomWalls.clear();
		leftWalls.clear();
		rightWalls.clear();
		workingRegionCells.clear();
		// The new lists only get capacity; the null fill below gives them one slot per cell so set
		// by index works.
		upWalls = new ArrayList<SapModelWall>(cellsIndexesCount);
		bottomWalls = new ArrayList<SapModelWall>(cellsIndexesCount);
		leftWalls = new ArrayList<SapModelWall>(cellsIndexesCount);
		rightWalls = new ArrayList<SapModelWall>(cellsIndexesCount);
		for (int i = 0; i < cellsIndexesCount; i++) {
			upWalls.add(null);
			bottomWalls.add(null);
			leftWalls.add(null);
			rightWalls.add(null);
		}
		// outer border walls
		for(int i = 0; i < symapixData.getWidth(); i++){
					// Border walls bypass addWall, so they start no flood fill and never mirror
					// through a dot; they only close the grid edges for the later fills.
					SapModelWall wall1 = SapModelWall.create(SapModelWall.WallHorizontal, 0, i, 0, true);
					SapModelWall wall2 = SapModelWall.create(SapModelWall.WallHorizontal, symapixData.getHeight(), i, 0, true);
					addWallToDataArrays(wall1, false, false);
					addWallToDataArrays(wall2, false, false);
		}
		for(int i = 0; i < symapixData.getHeight(); i++){
					SapModelWall wall1 = SapModelWall.create(SapModelWall.WallVertical, i, 0, 0, true);
					SapModelWall wall2 = SapModelWall.create(SapModelWall.WallVertical, i, symapixData.getWidth(), 0, true);
					addWallToDataArrays(wall1, false, false);
					addWallToDataArrays(wall2, false, false);
		}
		
		dotsWalls.clear();
		for (SapFormatDot dot : symapixData.getDots()) {	
			if (dot != null) {
				// Each dot is mapped to the walls that would enclose exactly the cells it covers.
				dotsWalls.put(dot.getDotId(), getWallsOfDot(dot));
			}
		}
		if (!symapixSave.isSolved()) {			
			// saved solution holds a horizontal and a vertical wall flag per cell
			if (symapixSave.getSolution().size() > 0){
				int cellNumber = 0;
				// Entries are read in pairs, so pair n holds the top-edge and left-edge flags of
				// cell n in row-major order; for example, entries 4 and 5 belong to cell 2.
				for(int i = 0; i < symapixSave.getSolution().size(); i += 2){
					Integer horizontalWallFlag = symapixSave.getSolution().get(i);
					Integer verticalWallFlag = symapixSave.getSolution().get(i+1);
					if (horizontalWallFlag > 0 || verticalWallFlag > 0) {
						GenModelPosition position = getCellPosition(cellNumber);
						if (horizontalWallFlag > 0) {
							SapModelWall wall = SapModelWall.create(SapModelWall.WallHorizontal, position.getRow(), position.getCol());
							// Going through addWall means each restored wall runs the flood fill,
							// so regions closed in the save become regions again.
							addWall(wall, false, false);
						}
						if (verticalWallFlag > 0) {
							SapModelWall wall = SapModelWall.create(SapModelWall.WallVertical, position.getRow(), position.getCol());
							addWall(wall, false, false);
						}
					}					
					cellNumber++;
				}
			}
			marks.clear();
			for(int i = 0; i < symapixSave.getMarks().size(); i++){
				Integer markValue = symapixSave.getMarks().get(i);
				if (markValue > 0){
					// Mark flags are one per cell in row-major order; with 5 columns, entry 7 is
					// row 1, column 2.
					GenModelPosition position = new GenModelPosition(i / getColsCount(), i % getColsCount());
					marks.put(position.mapKey(), position);
				}
			}
		}		
		// Runs after walls are restored so the count reflects the regions rebuilt from the save.
		calculateSolvedCellsCount();
	}
	
	
	private HashMap<Integer, SapModelWall> getWallsOfDot(SapFormatDot dot) {
		HashMap<Integer, SapModelWall> walls = new HashMap<Integer, SapModelWall>();
		// A vertical wall at column c lies on the left edge of cell column c and a horizontal wall
		// at row r on its top edge, so a single cell (y, x) is enclosed by verticals at x and x+1
		// and horizontals at y and y+1.
		if (dot.getShift() == SapFormatDot.DotShiftCenter) {
			SapModelWall wall = SapModelWall.create(SapModelWall.WallVertical, dot.getY(), dot.getX());
			walls.put(wall.mapKey(), wall);
		    SapModelWall wall1 = SapModelWall.create(SapModelWall.WallHorizontal, dot.getY(), dot.getX());
		    walls.put(wall1.mapKey(), wall1);
		    SapModelWall wall2 = SapModelWall.create(SapModelWall.WallVertical, dot.getY(), dot.getX()+1);
		    walls.put(wall2.mapKey(), wall2);
		    SapModelWall wall3 = SapModelWall.create(SapModelWall.WallHorizontal, dot.getY()+1, dot.getX());
		    walls.put(wall3.mapKey(), wall3);
		}
		else if (dot.getShift() == SapFormatDot.DotShiftRight) {
			SapModelWall wall = SapModelWall.create(SapModelWall.WallVertical, dot.getY(), dot.getX());
			walls.put(wall.mapKey(), wall);
		    SapModelWall wall1 = SapModelWall.create(SapModelWall.WallHorizontal, dot.getY(), dot.getX());
		    walls.put(wall1.mapKey(), wall1);
		    SapModelWall wall2 = SapModelWall.create(SapModelWall.WallHorizontal, dot.getY(), dot.getX()+1);
		    walls.put(wall2.mapKey(), wall2);
		    SapModelWall wall3 = SapModelWall.create(SapModelWall.WallVertical, dot.getY(), dot.getX()+2);
		    walls.put(wall3.mapKey(), wall3);
		    SapModelWall wall4 = SapModelWall.create(SapModelWall.WallHorizontal, dot.getY()+1, dot.getX()+1);
		    walls.put(wall4.mapKey(), wall4);
		    SapModelWall wall5 = SapModelWall.create(SapModelWall.WallHorizontal, dot.getY()+1, dot.getX());
		    walls.put(wall5.mapKey(), wall5);
		}
		else if (dot.getShift() == SapFormatDot.DotShiftBottom) {
			SapModelWall wall = SapModelWall.create(SapModelWall.WallVertical, dot.getY(), dot.getX());
			walls.put(wall.mapKey(), wall);
		    SapModelWall wall1 = SapModelWall.create(SapModelWall.WallHorizontal, dot.getY(), dot.getX());
		    walls.put(wall1.mapKey(), wall1);
		    SapModelWall wall2 = SapModelWall.create(SapModelWall.WallVertical, dot.getY(), dot.getX()+1);
		    walls.put(wall2.mapKey(), wall2);
		    SapModelWall wall3 = SapModelWall.create(SapModelWall.WallVertical, dot.getY()+1, dot.getX()+1);
		    walls.put(wall3.mapKey(), wall3);
		    SapModelWall wall4 = SapModelWall.create(SapModelWall.WallHorizontal, dot.getY()+2, dot.getX());
		    walls.put(wall4.mapKey(), wall4);
		    SapModelWall wall5 = SapModelWall.create(SapModelWall.WallVertical, dot.getY()+1, dot.getX());
		    walls.put(wall5.mapKey(), wall5);
		}
		else if (dot.getShift() == SapFormatDot.DotShiftBottomRight) {
			// A dot at a four-cell corner gets the eight outer walls of its 2x2 block.
			SapModelWall wall = SapModelWall.create(SapModelWall.WallVertical, dot.getY(), dot.getX());
			walls.put(wall.mapKey(), wall);
		    SapModelWall wall1 = SapModelWall.create(SapModelWall.WallHorizontal, dot.getY(), dot.getX());
		    walls.put(wall1.mapKey(), wall1);
		    SapModelWall wall2 = SapModelWall.create(SapModelWall.WallHorizontal, dot.getY(), dot.getX()+1);
		    walls.put(wall2.mapKey(), wall2);
		    SapModelWall wall3 = SapModelWall.create(SapModelWall.WallVertical, dot.getY(), dot.getX()+2);
		    walls.put(wall3.mapKey(), wall3);
		    SapModelWall wall4 = SapModelWall.create(SapModelWall.WallVertical, dot.getY()+1, dot.getX()+2);
		    walls.put(wall4.mapKey(), wall4);
		    SapModelWall wall5 = SapModelWall.create(SapModelWall.WallHorizontal, dot.getY()+2, dot.getX()+1);
		    walls.put(wall5.mapKey(), wall5);
		    SapModelWall wall6 = SapModelWall.create(SapModelWall.WallHorizontal, dot.getY()+2, dot.getX());
		    walls.put(wall6.mapKey(), wall6);
		    SapModelWall wall7 = SapModelWall.create(SapModelWall.WallVertical, dot.getY()+1, dot.getX());
		    walls.put(wall7.mapKey(), wall7);			
		}			
		
		return walls;
	}
	
	
    private void addWallToDataArrays(SapModelWall wall, boolean isOnBorder, boolean addSymmetrical){
			// Only records the wall; region updates happen in addWall, which is why border walls
			// added directly here form no regions.
			walls.put(wall.mapKey(), wall);
			if (wall.getType() == SapModelWall.WallVertical){
				// A vertical wall is a right wall of one neighbouring cell and a left wall of the
				// other; a side whose cell index is NULL_INDEX gets no entry.
				int rightIndex = getCellIndex(wall.getCellWithRightOrBottomWall());
				int leftIndex = getCellIndex(wall.getCellWithLeftOrUpWall());
				if (rightIndex != NULL_INDEX)
					rightWalls.set(rightIndex, wall);
				if (leftIndex != NULL_INDEX)
					leftWalls.set(leftIndex, wall);
			}
			else if (wall.getType() == SapModelWall.WallHorizontal){
				int bottomIndex = getCellIndex(wall.getCellWithRightOrBottomWall());
				int upIndex = getCellIndex(wall.getCellWithLeftOrUpWall());
				if (bottomIndex != NULL_INDEX)
					bottomWalls.set(bottomIndex, wall);
				if (upIndex != NULL_INDEX)
					upWalls.set(upIndex, wall);
			}

			// Both the board flag and the argument must be true; the restore in initCells passes
			// false, so saved walls are not mirrored again.
			if (addSymmetricalWalls && addSymmetrical)
				addSymmetricalWallForWall(wall, isOnBorder, addSymmetrical);
		}
	
	/**
	 * Mirrors a wall through the dot covering each of its two neighbouring cells. addWall calls
	 * back here, and the recursion ends because a mirror already present in walls is skipped.
	 */
	public void addSymmetricalWallForWall(SapModelWall wall, boolean isOnBorder, boolean addSymmetrical){
		GenModelPosition position = wall.getCellWithLeftOrUpWall();
		GenModelPosition position1 = wall.getCellWithRightOrBottomWall();
		int index = getCellIndex(position);
		int index1 = getCellIndex(position1);
		SapFormatDot dot = dotsMap.get(index);
		if (index != NULL_INDEX && dot != null) { 						
			SapModelWall symmetricalWall = getSymmetricalWallForWall(wall, dot);							
			if (!walls.containsKey(symmetricalWall.mapKey()))
				addWall(symmetricalWall, isOnBorder, addSymmetrical);
		}
		dot = dotsMap.get(index1); 
		if (index1 != NULL_INDEX && dot != null) { 						
			SapModelWall symmetricalWall = getSymmetricalWallForWall(wall, dot);							
			if (!walls.containsKey(symmetricalWall.mapKey()))
				addWall(symmetricalWall, isOnBorder, addSymmetrical);
		}
	}
	// mirrors the wall through the center of the dot
	private SapModelWall getSymmetricalWallForWall(SapModelWall wall, SapFormatDot dot){
		int x = -1;
		int y = -1;
		if (wall.getType() == SapModelWall.WallVertical){
			// Example for a center dot at x=2, y=3: a vertical wall at column 2 gives x=3, y=3,
			// its mirror on the right edge; a wall at column 3 gives x=2.
			if (dot.getX() < wall.getCol())
				x = dot.getX();
			else 
			    x = (dot.getShift() == SapFormatDot.DotShiftCenter || dot.getShift() == SapFormatDot.DotShiftBottom) ? (dot.getX()+1) : dot.getX()+2; 
			if (dot.getY() < wall.getRow())
				y = dot.getY();
			else 
				y = (dot.getShift() == SapFormatDot.DotShiftCenter || dot.getShift() == SapFormatDot.DotShiftRight) ? dot.getY() : dot.getY()+1;
		}
		else if(wall.getType() == SapModelWall.WallHorizontal){
			// For the same center dot, a horizontal wall at row 3 maps to row 4 and one at row 4
			// maps to row 3, keeping the column.
			y = dot.getY() < wall.getRow() ? dot.getY() : 
				(dot.getShift() == SapFormatDot.DotShiftCenter || dot.getShift() == SapFormatDot.DotShiftRight) ? dot.getY()+1 : dot.getY()+2;
			if (dot.getX() < wall.getCol())
				x = dot.getX();
			else
				x = (dot.getShift() == SapFormatDot.DotShiftCenter || dot.getShift() == SapFormatDot.DotShiftBottom) ? dot.getX() : dot.getX()+1;
		}
		if (x < 0 || y < 0) 
			return null;
		return SapModelWall.create(wall.getType(), y, x);
	}
	private void addWall(SapModelWall wall, boolean isOnBorder, boolean addSymmetrical) {		
		if (wall == null) 
			return;
		// Adding a wall twice would rerun the fills and rebuild the same regions, so duplicates
		// stop here.
		if (walls.containsKey(wall.mapKey()))
			return;
 
		addWallToDataArrays(wall, isOnBorder, addSymmetrical);
		GenModelPosition position = wall.getCellWithLeftOrUpWall();
		
		// The fill state is shared between both sides, so it is reset before each fill.
		workingRegionCells.clear();
		workingRegionDotId = -1;
		int cellNumber = addCellsToNewRegionFromCell(position, DirectionUnknown);
		
		ArrayList<Integer> newRegionLeft = null;
		if (cellNumber > 0){ 
			newRegionLeft = new ArrayList<Integer>(cellNumber);
			// Scanning all indices in order gives a sorted list, so the same area reached from
			// both sides yields equal lists.
			for(int i = 0; i < cellsIndexesCount; i++){
				if (workingRegionCells.containsKey(i))
					newRegionLeft.add(i);
			}
		}
		// The dot id is taken even when the fill failed, while the right side keeps -1 unless its
		// fill succeeded.
		int leftDotId = workingRegionDotId;
		int rightDotId = -1;
		position = wall.getCellWithRightOrBottomWall();
		workingRegionCells.clear();
		workingRegionDotId = -1;
		cellNumber = addCellsToNewRegionFromCell(position, DirectionUnknown);
		ArrayList<Integer> newRegionRight = null;
		if (cellNumber > 0){
			newRegionRight = new ArrayList<Integer>(cellNumber);
			for(int i = 0; i < cellsIndexesCount; i++) {
				if (workingRegionCells.containsKey(i))
					newRegionRight.add(i);  
			}
			rightDotId = workingRegionDotId;
		}
		// both sides closed: the region that held them is split
		if (newRegionLeft != null && newRegionRight != null) {
			SapModelRegion splitRegion = null;
			// The region that covered both sides is looked up by the dot id found by either fill;
			// regions with no dot have negative ids and are not found here.
			if (leftDotId != -1) {
				splitRegion = regions.get(leftDotId);
			}
			else if (rightDotId != -1) {
				splitRegion = regions.get(rightDotId);
			}
			if (splitRegion != null) {
				uncompleteRegion(splitRegion);
			}
		}
		if (newRegionLeft != null) {
			addRegionWithIndexes(newRegionLeft, leftDotId);
		}								 
		// If the wall did not split the area, both fills return the same sorted list and the
		// region is added only once.
		if (newRegionRight != null && 
				(newRegionLeft == null || (newRegionRight.size() != newRegionLeft.size() || !newRegionRight.equals(newRegionLeft)))) 
			addRegionWithIndexes(newRegionRight, rightDotId);
	}
	
	private void addRegionWithIndexes(ArrayList<Integer> indices, int dotId){
		// A negative dot id means the area reached no dot; completeRegion then gives it a new
		// negative id.
		SapModelRegion region = SapModelRegion.create(dotId < 0 ? nullValue() : dotId, indices);
		completeRegion(region);
	}
	
	
	private void completeRegion(SapModelRegion region) {
		// regions without a dot get a unique negative id
		if (nullValue().equals(region.getDotId())) {
			// The loop leaves freeDotId one below the smallest stored id, whatever the order: with
			// ids 4 and -2 it ends at -3; with only 4, or with none, it is not negative and -1 is
			// used.
			int freeDotId = Integer.MAX_VALUE;
			for (SapModelRegion storedRegion : regions.values()) {
				if (storedRegion != null) {
					if (storedRegion.getDotId() <= freeDotId) 
						freeDotId = storedRegion.getDotId() - 1;
				}
			}
			region.setDotId(freeDotId >= 0 ? -1 : freeDotId);
		}
		regions.put(region.getDotId(), region);
		for (Integer cellIndex : region.getCellIndices()) {
			if (cellIndex != null){
				// Cells of a region without a dot keep the null value, so only regions holding a
				// dot show an id.
				setCellCurrent(cellIndex, region.getDotId() >= 0? region.getDotId() : nullValue(), false);
				removeMark(getCellPosition(cellIndex), true);					
			}
		}


	}
	
	public void uncompleteRegion(SapModelRegion region) {
		// Cells are reset to the null value; a region rebuilt later by addWall sets them again.
		regions.remove(region.getDotId());
		for (Integer cellIndex : region.getCellIndices()) {
			if (cellIndex != null)
				setCellCurrent(cellIndex, nullValue(), false);
		}
	}
	private void removeMark(GenModelPosition position, boolean checkForMine) {
		if (!marks.containsKey(position.mapKey()))
			return;

		marks.remove(position.mapKey());
	}
	// flood fill from the cell; returns the cell count, or -1 if two different dots are reached
	private int addCellsToNewRegionFromCell(GenModelPosition position, int direction) {
		Integer cellIndex = getCellIndex(position);
		// Stops at positions with no index and at cells already visited, so each cell is counted
		// once.
		if (cellIndex == NULL_INDEX || workingRegionCells.containsKey(cellIndex))
			return 0;
		workingRegionCells.put(cellIndex, 1);
		SapFormatDot dot = dotsMap.get(cellIndex);
		if (dot != null) {
			if (workingRegionDotId == -1) 
				workingRegionDotId = dot.getDotId();
			else {
				// Reaching a second dot makes the area invalid, and -1 is passed back up through
				// every level of the recursion.
				if(workingRegionDotId != dot.getDotId())
					return -1;
			}
		}
		int regionCellsCount = 1;
		int newItemsCount = 0;
		// A step is allowed only where this cell has no wall on that side; the border walls close
		// every outer side, so the fill stays on the grid.
		if(direction != DirectionUp && upWalls.get(cellIndex) == null) {
			newItemsCount = addCellsToNewRegionFromCell(new GenModelPosition(position.getRow() - 1, position.getCol()), DirectionBottom);
			if(newItemsCount < 0)
				return -1;
			regionCellsCount += newItemsCount;
		}
		if(direction != DirectionBottom && bottomWalls.get(cellIndex) == null) {
			newItemsCount = addCellsToNewRegionFromCell(new GenModelPosition(position.getRow() + 1, position.getCol()), DirectionUp);
			if(newItemsCount < 0)
				return -1; 
			regionCellsCount += newItemsCount;
		}
		if(direction != DirectionLeft && leftWalls.get(cellIndex) == null) {
			newItemsCount = addCellsToNewRegionFromCell(new GenModelPosition(position.getRow(), position.getCol() - 1), DirectionRight);
			if(newItemsCount < 0)
				return -1;
			regionCellsCount += newItemsCount;
		}
		if(direction != DirectionRight && rightWalls.get(cellIndex) == null) {
			newItemsCount = addCellsToNewRegionFromCell(new GenModelPosition(position.getRow(), position.getCol() + 1), DirectionLeft);
			if(newItemsCount < 0)
				return -1;
			regionCellsCount += newItemsCount;
		}
		// Example: a 2x2 area with no inner walls returns 4: the starting cell plus three reached
		// through open sides.
		return regionCellsCount;
	}
	public HashMap<Integer, SapFormatDot> getDots(){
		// Returns the live map, so changes made by callers affect the board.
		return dots;
	}
}
