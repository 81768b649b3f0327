/*
 * Stores one region found by the board's flood fill: its dot id, negative when it has none, and
 * its cell indices.
 */
package com.valvodex.symapix.model;

import java.util.ArrayList;

class SapModelRegion {
	private Integer dotId = -1;
	private  ArrayList<Integer> cellIndices = null;
	
	public static SapModelRegion create(int dotId, ArrayList<Integer> cellIndices) {
		SapModelRegion region = new SapModelRegion();
		region.dotId = dotId;
		// Keeps the given list itself, not a copy.
		region.cellIndices = cellIndices;
		return region;
	}
	
	public ArrayList<Integer> getCellIndices(){
		return cellIndices;
	}
	public Integer getDotId(){
		return dotId;
	}
	public void setDotId(Integer dotId){
		this.dotId = dotId;
	}
	
}
