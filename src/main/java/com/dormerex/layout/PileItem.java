/*
 * Keeps one photo's placement in a pile: a centre point, a rotation and a scale. saveState and
 * restoreState carry these in the cell map under three keys of their own, next to the data the
 * superclass stores.
 */
package com.dormerex.layout;

import android.content.Context;
import android.graphics.PointF;

import com.dormerex.util.CollageUtils;

import java.util.Map;

public class PileItem extends Cell {

	PointF position;
	double rotation;
	double scale;
	public PileItem() {
	};
	
	public PileItem(String photo, double x, double y, double rotation, double scale) { 
		super(photo);
		this.position = new PointF((float) x, (float) y);
		this.rotation = rotation;
		this.scale = scale;
	}
	
	@Override
	public Map saveState(Map map) {
		super.saveState(map);
		map.put("pipc", CollageUtils.pointToMap(this.position));
		map.put("pipr", this.rotation);
		map.put("pips", this.scale);
		return map;
	}
	
	@Override
	public void restoreState(Context ctx, Map cmap, String collageId) {
		super.restoreState(ctx, cmap, collageId);
		// Each key is read only if present, so a map without it leaves the current value, which
		// after the no-argument constructor is null for position.
		if (cmap.containsKey("pipc"))
			this.position = CollageUtils.pointFromMap((Map) cmap.get("pipc"));
		if (cmap.containsKey("pipr")) 
			this.rotation = (Double) cmap.get("pipr");
		if (cmap.containsKey("pips")) 
			this.scale = (Double) cmap.get("pips");
	}
	
}
