/*
 * Fetches component info for each library from the platform URL and indexes it by library, then by
 * symbolicName, with an "all" entry merging the three. getBundleInfoList fills a fresh map and
 * only then stores it in the static infoMap that getInfoMap returns, which is null before the
 * first call.
 */
package com.ixvovik.vstore.runtime.util;

import com.ixvovik.vstore.runtime.tools.GetBundleInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 从vstore获取各构件库的构件信息：库（release、test、dev及汇总的all）-> 构件标识 -> 构件信息列表
 */
public class VstoreBundleUpdater {

    private static final String[] LIBS = {"release", "test", "dev"};

    /**
     * Shared across instances and replaced whole, never edited after it is stored.
     */
    private static Map<String, Map<String, List<Map<String, Object>>>> infoMap;

    private static Logger log = Logger.getLogger(VstoreBundleUpdater.class.getName());

    public void getBundleInfoList(String powerPlatformUrl) {
        Map<String, Map<String, List<Map<String, Object>>>> result = new HashMap<String, Map<String, List<Map<String, Object>>>>();
        Map<String, List<Map<String, Object>>> all = new HashMap<String, List<Map<String, Object>>>();
        for (String lib : LIBS) {
            Map<String, List<Map<String, Object>>> libInfos = new HashMap<String, List<Map<String, Object>>>();
            try {
                // If one library fails it is logged and kept empty or partial; entries added
                // before the failure stay in both libInfos and all.
                for (Map<String, Object> info : GetBundleInfo.getBundleInfo2(powerPlatformUrl, null, lib, null)) {
                    String symbolicName = (String) info.get("symbolicName");
                    add(libInfos, symbolicName, info);
                    add(all, symbolicName, info);
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "获取vstore构件信息失败，lib=" + lib + ", msg=" + e.getMessage(), e);
            }
            result.put(lib, libInfos);
        }
        // Lists in all follow the LIBS order, so for one symbolicName release entries precede test
        // and dev ones.
        result.put("all", all);
        infoMap = result;
    }

    /**
     * Appends info to the list for symbolicName, creating the list on first use; a null name
     * becomes a HashMap null key.
     */
    private static void add(Map<String, List<Map<String, Object>>> map, String symbolicName, Map<String, Object> info) {
        List<Map<String, Object>> infos = map.get(symbolicName);
        if (infos == null) {
            infos = new ArrayList<Map<String, Object>>();
            map.put(symbolicName, infos);
        }
        infos.add(info);
    }

    public static Map<String, Map<String, List<Map<String, Object>>>> getInfoMap() {
        return infoMap;
    }
}
