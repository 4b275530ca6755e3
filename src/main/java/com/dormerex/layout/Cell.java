package com.dormerex.layout;

import android.content.Context;

import com.dormerex.util.CollageUtils;
import com.dormerex.util.FileStorage;

import java.util.LinkedHashMap;
import java.util.Map;

public class Cell {
    String imageName;

    public Cell() {

    }

    public Cell(String _imageName) {
        imageName = _imageName;

    }


    /**
     * Only the file name is stored, and nothing is stored when fileNameOf gives null.
     */
    public Map saveTo(Map map) {
        String fn = CollageUtils.fileNameOf(imageName);
        if (fn != null) {
            map.put("pppath", fn);
            }
        return map;
        }

    /**
     * The name is resolved again through FileStorage against basePath. A missing key leaves
     * imageName unchanged.
     */
    public void loadFrom(Context context, Map m, String basePath) {
      if(m.containsKey("pppath")){
        imageName = FileStorage.getImageDir(context, (String) m.get("pppath"), basePath);
      }
    }

    public Map toMap() {
        final Map res = new LinkedHashMap();
        saveTo(res);
        return res;
    }
}
