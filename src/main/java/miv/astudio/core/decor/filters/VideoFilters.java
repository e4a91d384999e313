/*
 * At construction, walks every field of the generated R.raw class, resolves each field name to a
 * raw resource id, and turns the GLSL shader files among them into VideoFilter objects. Only
 * resources named with the "gl_" prefix qualify, excluding those starting with "gl_def_vertex",
 * and only if the resource path ends in ".glsl". Each filter is stored twice: in a flat map keyed
 * by id and in a per-group map keyed by group then id. All population happens inside the
 * constructor, and the lookup methods only read the finished maps.
 */
package miv.astudio.core.decor.filters;

import android.util.TypedValue;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.L;
import miv.astudio.common.Utils;
import miv.astudio.common.thread.MessagesHandler;

public class VideoFilters {
    private final static String TAG = "VideoFilters";
    private final MessagesHandler handler;
    /**
     * Flat index of every parsed filter by id; getFiltersHash hands out this live map itself.
     */
    private final ConcurrentHashMap<String, VideoFilter> filtersHash = new ConcurrentHashMap<>();
    /**
     * Group name to a map of that group's filters by id; inner maps are created on the first
     * filter of each group.
     */
    private final HashMap<String, ConcurrentHashMap<String, VideoFilter>> filtersGroupHash = new HashMap<>();

    public VideoFilters(MessagesHandler handler) {
        this.handler = handler;
        try {
            Field[] filters = R.raw.class.getFields();
            for (Field f : filters) {
                int ress = A.getInstance().getResources().getIdentifier(f.getName(), "raw", A.getInstance().getPackageName());
                TypedValue t = new TypedValue();
                // Passing true resolves references, so t.string holds the resource's file path,
                // whose ".glsl" ending is checked below.
                A.getInstance().getResources().getValue(ress, t, true);
                if (t.string != null && f.getName().startsWith("gl_")) {
                    if (t.string.toString().endsWith(".glsl") && !f.getName().startsWith("gl_def_vertex")) {
                        // A per-file try means one unreadable or duplicate shader is logged and
                        // the remaining resources still load.
                        try {
                            parseGLSLFile(ress);
                        } catch (Exception x) {
                            L.e(TAG, "parse " + f.getName() + " " + t.string.toString(), x);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            L.e(TAG, "constr", ex);
        }
    }

    public ConcurrentHashMap<String, VideoFilter> getFiltersHash() {
        return filtersHash;
    }

    /**
     * Reads the raw text and wraps it in a VideoFilter. It throws on unreadable text or on a
     * repeated id, so the first file with a given id wins and the later one never reaches either
     * map.
     */
    private void parseGLSLFile(int glsl) {
        String text = Utils.getStringFromRaw(glsl);
        if (text != null) {
            VideoFilter videoFilter = new VideoFilter(text, handler.getHandler());
            if (!filtersHash.containsKey(videoFilter.getId()))  {
                filtersHash.put(videoFilter.getId(), videoFilter);
                ConcurrentHashMap<String, VideoFilter> f = this.filtersGroupHash.get(videoFilter.getGroup());
                if (f == null) {
                    f = new ConcurrentHashMap<>();
                    this.filtersGroupHash.put(videoFilter.getGroup(), f);
                }
                f.put(videoFilter.getId(), videoFilter);
            } else {
                throw new RuntimeException("already exists "+videoFilter.getId());
            }
        } else
            throw new RuntimeException("unread RAW file");
    }

    public VideoFilter getVideoFilter(String id) {
        synchronized (this.filtersHash) {
            return this.filtersHash.get(id);
        }
    }

    public LinkedList<String> getGroupList() {
        synchronized (this.filtersGroupHash) {
            return new LinkedList<>(this.filtersGroupHash.keySet());
        }
    }

    /**
     * Returns the live inner map, or null when no filter declared this group.
     */
    public ConcurrentHashMap<String, VideoFilter> getVideoFilterByGroup(String group) {
        synchronized (this.filtersGroupHash) {
            return this.filtersGroupHash.get(group);
        }
    }
}
