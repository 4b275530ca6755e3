/*
 * Orders collage items newest first by their timestamp, for sorting the collage list.
 */
package com.dormerex.android;

import com.dormerex.util.CollageItem;

import java.util.Comparator;

class CollageDateComparator implements Comparator<CollageItem> {
	final OpenCollageViewControllerActivity act;
	
	CollageDateComparator(OpenCollageViewControllerActivity act) {
		this.act = act;
	}
	
	public int compareByDate(CollageItem p1, CollageItem p2) {
	    // A larger timestamp sorts earlier: p1 at 2000 and p2 at 1000 gives -1, so p1 comes first;
	    // equal stamps give 0.
	    return p1.timestamp < p2.timestamp ? 1 : (p1.timestamp > p2.timestamp ? -1 : 0);
	}

	@Override
	public int compare(CollageItem arg0, CollageItem arg1) {
		return compareByDate(arg0, arg1);
	}
}
