/*
 * Parses a cache folder name of the form versionN.M, ignoring case, into a version number and a
 * revision number, and orders revisions by version first, then by revision.
 */
package com.ixvovik.vcore.resources.manager;

import com.ixvovik.vcore.resources.util.AssertUtils;

/**
 * 版本revision
 *
 */
public class Revision implements Comparable<Revision> {
	private String m_label;
	/**
	 * Both stay -1 when the label lacks the version prefix or a dot, so such names sort before any
	 * parsed one; a part that is not an integer becomes 0, e.g. version2.x gives 2 and 0.
	 */
	private int m_version = -1;
	private int m_revision = -1;

	public Revision(String label) {
		AssertUtils.notNull(label, "版本revision不能为空！");
		this.m_label = label;
		init();
	}

	private void init() {
		String label = m_label.toLowerCase();
		if (label.startsWith("version")) {
			label = label.substring("version".length());
			int index = label.indexOf('.');
			if (index != -1) {
				m_version = parseInteger(label.substring(0, index), 0);
				m_revision = parseInteger(label.substring(index + 1), 0);
			}
		}
	}

	private int parseInteger(String s, int defaultInt) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
		}
		return defaultInt;
	}

	/**
	 * The comparison is numeric, not textual: version1.10 ranks above version1.9 because 10
	 * exceeds 9.
	 */
	public int compareTo(Revision an) {
		int rst = m_version - an.m_version;
		if (rst != 0) {
			return rst;
		} else {
			return m_revision - an.m_revision;
		}
	}
}
