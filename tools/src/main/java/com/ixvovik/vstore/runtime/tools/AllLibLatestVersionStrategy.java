/*
 * Picks one bundle file, by file id and MD5, for a bundle URL of the form
 * base/symbolicName[/version][?lib=...&type=...]. Bundle lists come either from a shared static
 * cache keyed by lib and then symbolic name, or straight from the platform through GetBundleInfo.
 * getInstance returns a single shared instance and rebuilds the cache on a schedule. BundleSelect
 * writes its answer into the instance's fileId and fileMD5 fields, so callers read getFileId and
 * getFileMD5 after it returns, and every user of the shared instance sees the latest call's
 * result.
 */
package com.ixvovik.vstore.runtime.tools;

import com.ixvovik.vstore.runtime.util.VstoreBundleUpdater;

import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Version;

public class AllLibLatestVersionStrategy implements BundleSelectStrategy {
    /**
     * 应用平台URL
     */
    private static final String powerPlatfromUrl = System.getProperty("powerPlatformRepository", "http://store.platform.example");

    /**
     * 应用平台下载URL
     */
    private static final String powerPlatfromUrlForDownload = System.getProperty("vstoreFileServer", "http://store.platform.example:8089");

    private static final int timeout = 24;

    private String fileId = null;

    private String fileMD5 = null;

    private static AllLibLatestVersionStrategy INSTANCE;

    private static long startTime = System.currentTimeMillis();

    private static boolean[] reAssignments = new boolean[100];

    private static int retryTime = 0;

    public enum LibTypes {
        /**
         * The develop constant carries "dev", and that string is what a lib query parameter is
         * compared to and what is sent to the platform.
         */
        release("release"), test("test"), develop("dev");
        private final String value;

        LibTypes(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * thread safe lazy load
     *
     * @return 各库的Bundle信息
     */
    private static synchronized Map<String, Map<String, List<Map<String, Object>>>> getInfoMap() {
        // Builds the cache only on first use: getBundleInfoList loads the platform data, and the
        // map is then read back through VstoreBundleUpdater's static getInfoMap. Being
        // synchronized stops two first callers from both loading it.
        if (infoMap == null) {
            VstoreBundleUpdater updater = new VstoreBundleUpdater();
            updater.getBundleInfoList(powerPlatfromUrl);
            infoMap = VstoreBundleUpdater.getInfoMap();
        }
        return infoMap;
    }

    /**
     * 获取单例
     *
     * @return
     */
    public static AllLibLatestVersionStrategy getInstance() {
        //定期重新获取最新jar包以及路径
        long nowtime = System.currentTimeMillis();
        // Refreshes the cache at most once per slot of reAssignments, so at most 100 times. A
        // refresh runs once elapsed time passes 8,640,000 ms times (retryTime + 1). With retryTime
        // 0 and 9,000,000 ms elapsed it refreshes and moves to 1, and the next refresh then needs
        // more than 17,280,000 ms.
        if (retryTime < reAssignments.length && nowtime - startTime > 8640000 * (retryTime + 1) && reAssignments[retryTime] == false) {
            reAssignments[retryTime] = true;
            retryTime++;
            VstoreBundleUpdater updater = new VstoreBundleUpdater();
            updater.getBundleInfoList(powerPlatfromUrl);
            infoMap = VstoreBundleUpdater.getInfoMap();
        }
        if (INSTANCE == null) {
            INSTANCE = new AllLibLatestVersionStrategy();
        }
        return INSTANCE;
    }

    /**
     * key is lib
     * value is a map, this is bundle's infos map<br/>
     * <b>key:</b> symbolicName<br/>
     * <b>value:</b> a list of bundle infos
     */
    public static Map<String, Map<String, List<Map<String, Object>>>> infoMap = null;

    /**
     * http://platform.example:8080/com.ixvovik.v3.platform.core[/4.2.0.201409280727]
     */
    @Override
    public void BundleSelect(URL url) {
        // Clears the previous result first, so a failed lookup never leaves an earlier bundle's id
        // behind.
        fileId = null;
        fileMD5 = null;
        try {
            ParseURL parseURL = new ParseURL();
            parseURL.parse(url);
            String symbolicName = parseURL.getSymbolicName();
            String version = parseURL.getVersion();
            String query = parseURL.getQuery();
            List<Map<String, Object>> bundleAllInfos = null;
            String queryLib = null;
            String type = null;
            /**
             * 构造查询字符串
             */
            if (query != null && !query.trim().equals("")) {
                // Only lib and type are read from the query, and a missing key leaves its value
                // null.
                Map<String, String> queryParams = ParseURL.parseQuery(query);
                if (queryParams.get("lib") != null) {
                    queryLib = queryParams.get("lib");
                }
                if (queryParams.get("type") != null) {
                    type = queryParams.get("type");
                }
            }
            /**
             * 从字节包管理平台由上述查询字符串获取数据列表
             */
            if (queryLib == null) {
                // With no lib given, the "all" cache is tried first. On a miss the release, test
                // and dev lists are fetched one after another and joined in that order.
                bundleAllInfos = getInfoMap().get("all").get(symbolicName);
                if (bundleAllInfos == null || bundleAllInfos.size() == 0) {
                    // release
                    bundleAllInfos = GetBundleInfo.getBundleInfo(powerPlatfromUrl, symbolicName, LibTypes.release.value, type);
                    // test
                    bundleAllInfos.addAll(GetBundleInfo.getBundleInfo(powerPlatfromUrl, symbolicName, LibTypes.test.value, type));
                    // develop
                    bundleAllInfos.addAll(GetBundleInfo.getBundleInfo(powerPlatfromUrl, symbolicName, LibTypes.develop.value, type));
                }
                if (bundleAllInfos.size() == 0) {
                    throw new Exception("HTTP 404-未找到文件:" + url);
                }
            } else if (!queryLib.equals(LibTypes.release.value) && !queryLib.equals(LibTypes.test.value) && !queryLib.equals(LibTypes.develop.value)) {
                bundleAllInfos = GetBundleInfo.getBundleInfo(powerPlatfromUrl, symbolicName, queryLib, type);
                if (bundleAllInfos.size() == 0) {
                    throw new Exception("HTTP 404-未找到文件:" + symbolicName);
                }
            } else {
                // A known lib uses its own cache entry and falls back to one platform fetch for
                // that lib.
                bundleAllInfos = getInfoMap().get(queryLib).get(symbolicName);
                if (bundleAllInfos == null || bundleAllInfos.size() == 0) {
                    bundleAllInfos = GetBundleInfo.getBundleInfo(powerPlatfromUrl, symbolicName, queryLib, type);
                }
                if (bundleAllInfos.size() == 0) {
                    throw new Exception("HTTP 404-未找到文件:" + symbolicName);
                }
            }


            if (version != null) {
                if (bundleAllInfos.size() > 0) {
                    for (Map<String, Object> map : bundleAllInfos) {
                        // An explicit version must equal the bundleVersion string exactly, and the
                        // first matching entry wins.
                        if (map.get("bundleVersion").equals(version)) {
                            fileId = (String) map.get("fileId");
                            fileMD5 = (String) map.get("fileMD5");
                            break;
                        }
                    }
                    if (fileId == null) {
                        throw new Exception("HTTP 404-未找到文件:" + symbolicName + "-" + version);
                    }
                }
            } else {
                /**
                 * 比较版本和最后修改时间获取最后一个Bundle
                 */
                List<Object> result = VersionComparators.compareToGetVersion(bundleAllInfos);
                /**
                 * 最后一个版本号
                 */
                Version versionFinal = (Version) result.get(0);
                /**
                 * 最后修改时间
                 */
                long lastModified = (Long) result.get(1);
                if (lastModified != -1) {
                    for (Map<String, Object> map : bundleAllInfos) {
                        if (String.valueOf(map.get("bundleVersion")).equals(versionFinal.toString())) {
                            // lastModified is stored as a string, so the long is turned into text
                            // before comparing. For example, 12345 must match "12345".
                            if (map.get("lastModified").equals(String.valueOf(lastModified))) {
                                fileId = (String) map.get("fileId");
                                fileMD5 = (String) map.get("fileMD5");
                                break;
                            }
                        }
                    }
                } else {
                    /**
                     * 获取Bundle的具体信息
                     */
                    for (Map<String, Object> map : bundleAllInfos) {
                        // Without a usable time, the first entry whose version equals the highest
                        // version is taken.
                        if (String.valueOf(map.get("bundleVersion")).equals(versionFinal.toString())) {
                            fileId = (String) map.get("fileId");
                            fileMD5 = (String) map.get("fileMD5");
                            break;
                        }
                    }
                }
                if (fileId == null) {
                    throw new Exception("HTTP 404-未找到文件:" + symbolicName);
                }

            }
        } catch (Exception e) {
            // Every failure, including the "HTTP 404" cases above, leaves as an unchecked
            // exception that keeps the original message.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileMD5() {
        return fileMD5;
    }

    public void setFileMD5(String fileMD5) {
        this.fileMD5 = fileMD5;
    }

    public String getPowerPlatfromUrl() {
        return powerPlatfromUrl;
    }

    public String getPowerPlatfromUrlForDownload() {
        return powerPlatfromUrlForDownload;
    }

    public static void main(String[] args) throws MalformedURLException, NoRouteToHostException {

        URL aURL = new java.net.URL("http:com.ixvovik.v3.platform-08util/3.1?lib=test");

        // Runs on a fresh instance rather than the shared one, so the scheduled refresh in
        // getInstance is skipped.
        AllLibLatestVersionStrategy strategy = new AllLibLatestVersionStrategy();

        strategy.BundleSelect(aURL);
    }
}
