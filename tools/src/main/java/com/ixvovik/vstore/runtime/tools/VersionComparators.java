/*
 * Picks the preferred version from a list of bundle records, each a map with a "bundleVersion"
 * string and an optional "lastModified" number. Versions are parsed with OSGi Version and grouped
 * as release (three dotted parts or a "release" qualifier), SNAPSHOT, or other, and the highest of
 * each group becomes a candidate. The candidates are sorted and reduced pairwise by compare, which
 * keeps the higher major.minor.micro and, on a tie, prefers release over other qualifiers over
 * SNAPSHOT. compareToGetVersion also returns the newest lastModified for the winning version
 * string, while compareToGetVersion2 returns the version alone.
 */
package com.ixvovik.vstore.runtime.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Version;

/**
 * 方法说明：该类的方法用于比较程序的版本
 */
public class VersionComparators {
	/**
	 * 方法说明：获得最新的版本及其修改时间
	 * @param bundleAllInfos
	 * @return
	 */
	public static List<Object> compareToGetVersion(List<Map<String, Object>> bundleAllInfos){
		List<Object> result = new ArrayList<Object>();
		/*首先获得release版本的版本号*/
		List<Version> releaseVersions = new ArrayList<Version>();
		/*首先获得其他版本的版本号*/
		List<Version> otherVersions = new ArrayList<Version>();
		/*获得snapshot的版本号*/
		List<Version> snapshotVersions = new ArrayList<Version>();
		/*版本号和lastModified对应*/
		Map<String, List<Long>> versionAndLastModified = new HashMap<String, List<Long>>();
		
		if(bundleAllInfos.size() >0){
			for(Map<String, Object> map : bundleAllInfos){
				String bundleVersion = (String) map.get("bundleVersion");
				// new Version rejects strings that are not in OSGi major.minor.micro.qualifier
				// form with an IllegalArgumentException, which aborts the whole selection.
				Version version = new Version(bundleVersion);
				// A missing or non-numeric lastModified becomes -1, because String.valueOf(null)
				// gives "null", which parseLong rejects.
				long lastModified = parseLong(String.valueOf(map.get("lastModified")), -1);
				List<Long> modified = new ArrayList<Long>();
				// Times are grouped under the normalized string, so "3.5" and "3.5.0" share one
				// list, while "3.5.0" and "3.5.0.release" do not.
				String versionStr = version.toString();
				if(versionAndLastModified.get(versionStr) == null){
					modified.add(lastModified);
					versionAndLastModified.put(versionStr, modified);
				} else {
					modified = versionAndLastModified.get(versionStr);
					modified.add(lastModified);
					versionAndLastModified.put(versionStr, modified);
				}
				String [] splits = bundleVersion.split("\\.");
				// Classification reads the raw string: "3.5.0" has three parts and counts as
				// release, "3.5.0.snapshot" matches SNAPSHOT ignoring case, and "3.5.0.beta" falls
				// to other.
				if(splits.length == 3 || splits[splits.length -1].equalsIgnoreCase("release")){
					releaseVersions.add(version);
				} else if(splits[splits.length -1].equalsIgnoreCase("SNAPSHOT")){
					snapshotVersions.add(version);
				} else {
					otherVersions.add(version);
				}
			}
		}
		

		List<Version> versions = new ArrayList<Version>();
		/*接下来加入release版本相应的版本号*/
		if(releaseVersions.size() > 0){
			Collections.sort(releaseVersions, new Comparator <Version> () {
				public int compare(Version v1, Version v2) {
					return v1.compareTo(v2);
				}	
			});
			// Sorting ascending by Version.compareTo leaves the highest of the group last, so at
			// most one candidate per group is kept.
			versions.add(releaseVersions.get(releaseVersions.size()-1));
		}
		
		if(otherVersions.size() > 0){
			Collections.sort(otherVersions, new Comparator <Version> () {
				public int compare(Version v1, Version v2) {
					return v1.compareTo(v2);
				}	
			});
			versions.add(otherVersions.get(otherVersions.size()-1));
		}
		
		if(snapshotVersions.size() > 0){
			Collections.sort(snapshotVersions, new Comparator <Version> () {
				public int compare(Version v1, Version v2) {
					return v1.compareTo(v2);
				}	
			});
			versions.add(snapshotVersions.get(snapshotVersions.size()-1));
		}
		
		if(versions.size() > 0){
			// After this sort the candidates are ascending, so the higher one is always passed as
			// version1 below, and compare keeps version1 whenever major.minor.micro differ.
			Collections.sort(versions, new Comparator <Version> () {
				public int compare(Version v1, Version v2) {
					return v1.compareTo(v2);
				}	
			});
			if(versions.size() == 1){
				Version version = versions.get(0);
				result.add(version);
				long lastModified = compareToGetLastModified(versionAndLastModified.get(version.toString()));
				result.add(lastModified);
				/*此时只有一个版本，直接取它的修改时间*/
				return result;
			} else if(versions.size() == 2){
				// Example: 3.4.0.release and 3.5.0.SNAPSHOT give compare(3.5.0.SNAPSHOT,
				// 3.4.0.release); their bases differ, so the SNAPSHOT wins.
				Version version = compare(versions.get(1), versions.get(0));
				result.add(version);
				long lastModified = compareToGetLastModified(versionAndLastModified.get(version.toString()));
				result.add(lastModified);
				return result;
			} else {
				// Example: 3.5.0, 3.5.0.SNAPSHOT and 3.5.0.abc sort in that order because OSGi
				// compares qualifiers as strings. compare(abc, SNAPSHOT) keeps abc, then
				// compare(abc, 3.5.0) returns 3.5.0, since an empty qualifier counts as release.
				Version version1 = versions.get(2);
				Version version2 = versions.get(1);
				Version version3 = versions.get(0);
				
				Version version = compare(version1, version2);
				version = compare(version, version3);
				result.add(version);
				// The lookup always finds a list, because every candidate's string was registered
				// in the loop above; the result holds the Version followed by a Long.
				long lastModified = compareToGetLastModified(versionAndLastModified.get(version.toString()));
				result.add(lastModified);
				return result;
			}
		} else {
			// Reached only when bundleAllInfos is empty, since every parsed record lands in one of
			// the three groups.
			throw new RuntimeException("未找到匹配的版本资源");
		}
	}
	
	/**
	 * Uses the same grouping and pairwise reduction as compareToGetVersion, but returns only the
	 * chosen Version.
	 */
	public static Version compareToGetVersion2(List<Map<String, Object>> bundleAllInfos){
		List<Object> result = new ArrayList<Object>();
		/*首先获得release版本的版本号*/
		List<Version> releaseVersions = new ArrayList<Version>();
		/*首先获得其他版本的版本号*/
		List<Version> otherVersions = new ArrayList<Version>();
		/*获得snapshot的版本号*/
		List<Version> snapshotVersions = new ArrayList<Version>();
		/*版本号和lastModified对应*/
		Map<String, List<Long>> versionAndLastModified = new HashMap<String, List<Long>>();
		
		if(bundleAllInfos.size() >0){
			for(Map<String, Object> map : bundleAllInfos){
				String bundleVersion = (String) map.get("bundleVersion");
				Version version = new Version(bundleVersion);
				long lastModified = parseLong(String.valueOf(map.get("lastModified")), -1);
				List<Long> modified = new ArrayList<Long>();
				String versionStr = version.toString();
				if(versionAndLastModified.get(versionStr) == null){
					modified.add(lastModified);
					versionAndLastModified.put(versionStr, modified);
				} else {
					modified = versionAndLastModified.get(versionStr);
					modified.add(lastModified);
					versionAndLastModified.put(versionStr, modified);
				}
				String [] splits = bundleVersion.split("\\.");
				if(splits.length == 3 || splits[splits.length -1].equalsIgnoreCase("release")){
					releaseVersions.add(version);
				} else if(splits[splits.length -1].equalsIgnoreCase("SNAPSHOT")){
					snapshotVersions.add(version);
				} else {
					otherVersions.add(version);
				}
			}
		}
		

		List<Version> versions = new ArrayList<Version>();
		/*接下来加入release版本相应的版本号*/
		if(releaseVersions.size() > 0){
			Collections.sort(releaseVersions, new Comparator <Version> () {
				public int compare(Version v1, Version v2) {
					return v1.compareTo(v2);
				}	
			});
			versions.add(releaseVersions.get(releaseVersions.size()-1));
		}
		
		if(otherVersions.size() > 0){
			Collections.sort(otherVersions, new Comparator <Version> () {
				public int compare(Version v1, Version v2) {
					return v1.compareTo(v2);
				}	
			});
			versions.add(otherVersions.get(otherVersions.size()-1));
		}
		
		if(snapshotVersions.size() > 0){
			Collections.sort(snapshotVersions, new Comparator <Version> () {
				public int compare(Version v1, Version v2) {
					return v1.compareTo(v2);
				}	
			});
			versions.add(snapshotVersions.get(snapshotVersions.size()-1));
		}
		
		if(versions.size() > 0){
			Collections.sort(versions, new Comparator <Version> () {
				public int compare(Version v1, Version v2) {
					return v1.compareTo(v2);
				}	
			});
			if(versions.size() == 1){
				Version version = versions.get(0);
				result.add(version);
				long lastModified = compareToGetLastModified(versionAndLastModified.get(version.toString()));
				result.add(lastModified);
				/*此时只有一个版本，直接取它的修改时间*/
				return version;
			} else if(versions.size() == 2){
				Version version = compare(versions.get(1), versions.get(0));
				result.add(version);
				long lastModified = compareToGetLastModified(versionAndLastModified.get(version.toString()));
				result.add(lastModified);
				return version;
			} else {
				Version version1 = versions.get(2);
				Version version2 = versions.get(1);
				Version version3 = versions.get(0);
				
				Version version = compare(version1, version2);
				version = compare(version, version3);
				result.add(version);
				long lastModified = compareToGetLastModified(versionAndLastModified.get(version.toString()));
				result.add(lastModified);
				return version;
			}
		} else {
			throw new RuntimeException("未找到匹配的版本资源");
		}
	}
	
	/**
	 * 方法说明：获得不带修饰符部分的版本
	 * @param version
	 * @return
	 */
	public static String getVersionExceptQualifier(Version version){
		// Drops the qualifier, so 3.4.0.release gives "3.4.0"; compare uses this string to test
		// whether two versions share a base.
		return version.getMajor() + "." + version.getMinor() + "." + version.getMicro();
	}
	
	/**
	 * 方法说明：比较两个版本，主次微版本号相同时按修饰符选择，其优先级为：release > 其他 > SNAPSHOT；
	 * 主次微版本号不同时返回version1
	 * @param version1
	 * @param version2
	 * @return
	 */
	public static Version compare(Version version1, Version version2){
		// The checks favour version1: if both qualifiers are release-like, or both are neither
		// release nor SNAPSHOT, version1 is returned. When version1 is SNAPSHOT, version2 is
		// returned whatever its qualifier.
		if(getVersionExceptQualifier(version1).equals(getVersionExceptQualifier(version2))){
			/*做可能相等的比较*/
			if(version1.getQualifier().equals("") || version1.getQualifier().equalsIgnoreCase("release")){
				return version1;
			} else if(version1.getQualifier().equalsIgnoreCase("SNAPSHOT")){
				return version2;
			} else if(version2.getQualifier().equals("") || version2.getQualifier().equalsIgnoreCase("release")){
				return version2;
			} else {
				return version1;
			}
		} else {
			return version1;
		}
	}
	

	
	/**
	 * Any parse failure, including null text, yields defaultValue instead of throwing.
	 */
	private static long parseLong(String text, long defaultValue){
		try {
			return Long.parseLong(text);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	/**
	 * 方法说明：找到最新的那个修改时间
	 * @param modifieds
	 * @return
	 */
	private static long compareToGetLastModified(List<Long> modifieds){
		// Returns the largest timestamp, or -1 for an empty list. A list whose entries are all -1
		// also gives -1, so -1 means no usable time.
		if(modifieds.size() == 0){
			return -1;
		} else if(modifieds.size() == 1){
			return modifieds.get(0);
		} else {
			long result = modifieds.get(0);
			for(int i= 1; i < modifieds.size(); i++){
				if(modifieds.get(i) > result){
					result = modifieds.get(i);
				}
			}
			return result;
		}
	}

	public static void main(String[] args) {
		List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("bundleVersion", "3.5.0");
		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("bundleVersion", "3.4.0.release");
		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("bundleVersion", "3.5.0.snapshot");
		maps.add(map1);
	
		// Only map1 is added, so the list holds the single record "3.5.0", which counts as release
		// and is printed as 3.5.0.
		Version version = compareToGetVersion2(maps);
		System.out.println(version.toString());
	}
	
}
