/*
 * Indexes floating window views first by service class and then by integer window id, using a
 * HashMap of SparseArrays. put creates the per-class array on demand and replaces any view already
 * stored under the same id. remove drops a class's array once its last window is gone, so
 * windowMap only holds classes that currently have windows.
 */
package com.lanmeno.windowtube.newplayer;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

public class WindowRegistry {
    public Map<Class<? extends WindowViewService> , SparseArray<FloatingWindowView>> windowMap;

    public WindowRegistry() {
        windowMap = new HashMap<>();
    }


    public FloatingWindowView get(int windowId, Class<? extends WindowViewService> clazz) {
        SparseArray<FloatingWindowView> windowsById = windowMap.get(clazz);
        if (windowsById == null)
            return null;

        return windowsById.get(windowId);
    }

    public void put(int windowId, Class<? extends WindowViewService> clazz, FloatingWindowView view) {

        SparseArray<FloatingWindowView> windowsById = windowMap.get(clazz);
        if (windowsById == null){
            windowsById = new SparseArray<>();
            windowMap.put(clazz , windowsById);
        }
        windowsById.put(windowId, view);
    }

    public boolean contains(int windowId, Class<? extends WindowViewService> clazz) {
        // A view stored as null reads as absent here.
        return get(windowId, clazz) != null;
    }

    public void remove(int windowId, Class<? extends WindowViewService> clazz) {
        SparseArray<FloatingWindowView> windowsById = windowMap.get(clazz);
        if (windowsById != null) {
            windowsById.remove(windowId);
            if (windowsById.size() == 0)
                windowMap.remove(clazz);

        }
    }
}
