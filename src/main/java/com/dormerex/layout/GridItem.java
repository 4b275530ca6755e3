/*
 * Grid cell that adds no state of its own; building, saving and restoring all go straight to Cell.
 */
package com.dormerex.layout;

import android.content.Context;

import java.util.Map;

public class GridItem extends Cell {

  public GridItem() {
  }

  public GridItem(String photo) {
    super(photo);
  }


  @Override
  public Map saveState(Map map) {
    super.saveState(map);
    return map;
  }

  @Override
  public void restoreState(Context context, Map map, String collageId) {
    super.restoreState(context, map, collageId);
  }
}
