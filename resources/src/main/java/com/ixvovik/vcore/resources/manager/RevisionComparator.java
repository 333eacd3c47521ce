/*
 * Orders files by the Revision parsed from their names, so version1.10 sorts after version1.9.
 */
package com.ixvovik.vcore.resources.manager;

import java.io.File;
import java.util.Comparator;

public class RevisionComparator implements Comparator<File> {

	public int compare(File o1, File o2) {
		Revision r1 = new Revision(o1.getName());
		Revision r2 = new Revision(o2.getName());
		return r1.compareTo(r2);
	}
}
