/*
 * Adds a center-position flag to a MosaicCell and stores it under "cisposcen" in the same map that
 * holds the superclass state.
 */
package com.dormerex.layout;

import android.content.Context;

import java.util.Map;

public class CenterPositionedCell extends MosaicCell {
	boolean centerPositioned;

	public CenterPositionedCell() {
		super();
	}

	public CenterPositionedCell(String photo, BoundingBox rect, boolean centerPositioned) {
		super(photo, rect);
		this.centerPositioned = centerPositioned;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map saveState(Map data) {
		super.saveState(data);
		data.put("cisposcen", centerPositioned);
		return data;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void restoreState(Context cxt, Map data, String collageId) {
		super.restoreState(cxt, data, collageId);
		// If the key is absent, the flag keeps its current value, which is false for a new cell.
		if (data.containsKey("cisposcen")) {
			centerPositioned = (Boolean) data.get("cisposcen");
		}
	}
}
