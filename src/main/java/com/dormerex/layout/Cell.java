/*
 * Base collage slot holding one photo path; it is saved to a map as a bare file name under pppath
 * and turned back into a path within the collage's storage on restore.
 */
package com.dormerex.layout;

import android.content.Context;

import com.dormerex.util.CollageUtils;
import com.dormerex.util.FileStorage;

import java.util.LinkedHashMap;
import java.util.Map;

public class Cell {
    String photo;

    public Cell() {

    }

    public Cell(String photo) {
        this.photo = photo;

    }


    public Map saveState(Map map) {
        String fn = CollageUtils.fileNameOf(photo);
        // When fileNameOf gives null no pppath is written, and restoreState then leaves photo as
        // it is.
        if (fn != null) {
            map.put("pppath", fn);
            }
        return map;
        }

    /**
     * The name is resolved again through FileStorage against collageId. A missing key leaves
     * photo unchanged.
     */
    public void restoreState(Context context, Map m, String collageId) {
      if(m.containsKey("pppath")){
        photo = FileStorage.getImagePath(context, (String) m.get("pppath"), collageId);
      }
    }

    public Map toMap() {
        final Map res = new LinkedHashMap();
        // saveState dispatches to any subclass override, so for a PolygonCell the map also
        // receives its vertices.
        saveState(res);
        return res;
    }
}
