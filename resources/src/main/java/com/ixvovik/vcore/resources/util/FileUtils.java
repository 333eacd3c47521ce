/*
 * Static file-system helpers: recursive copy and delete, a canonical-path lookup that rethrows
 * IOException unchecked, recursive listing of filtered files, and an ancestor test that walks a
 * file's parent chain. Among these files, the ancestor test keeps copied resources inside their
 * target folder.
 */
package com.ixvovik.vcore.resources.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * File工具类
 *
 */
public class FileUtils {

	/**
	 * 复制文件或目录
	 * 备注：已存在的目标文件，直接覆盖
	 */
	public static void copyTo(File srcFile, String destPath) throws IOException {
		// A missing source is ignored without error.
		if (!srcFile.exists()) return;
		if (srcFile.isDirectory()) {
			// Each child name is appended to the destination, so copying folder a to out writes
			// a/x/y.txt as out/x/y.txt; an empty source folder creates nothing.
			for (File file : srcFile.listFiles()) {
				copyTo(file, destPath + "/" + file.getName());
			}
		} else if (srcFile.isFile()) {
			File destFile = new File(destPath);
			if (destFile.getParentFile() != null) {
				destFile.getParentFile().mkdirs();
			}
			// The true flag is passed so the helper closes both streams once they are open; the
			// source is closed here when the destination cannot be opened.
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(srcFile));
			try {
				IOUtils.copyStream(in, new BufferedOutputStream(new FileOutputStream(destFile)), true);
			} finally {
				IOUtils.quietClose(in);
			}
		}
	}
	
	/**
	 * 删除磁盘上的文件或文件夹
	 */
	public static void deleteTree(File root) {
		if (root == null || !root.exists()) {
			return;
		}
		if (root.isFile()) {
			// Children are removed first because File.delete removes only empty directories;
			// delete results are not checked or reported.
			root.delete();
		} else if (root.isDirectory()) {
			for (File file : root.listFiles()) {
				deleteTree(file);
			}
			root.delete();
		}
	}
	
	/** 强制获取文件的<b>标准路径canonicalPath</b> */
	public static String getCanonicalPath(File file) {
		AssertUtils.notNull(file, "参数不能为空！");
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/** 迭代搜索目录下所有文件 */
	public static List<File> listFiles(File parent, FileFilter filter) {
		AssertUtils.notNull(parent, "参数不能为空！");
		AssertUtils.isTrue(parent.exists(), new StringBuilder("给定的目录不存在！")
				.append(getCanonicalPath(parent)).toString());
		List<File> children = new ArrayList<File>();
		// The filter is applied at every level, so it must also accept directories for the search
		// to go down into them.
		for (File file : parent.listFiles(filter)) {
			if (file.isDirectory()) {
				children.addAll(listFiles(file, filter));
			} else {
				children.add(file);
			}
		}
		return children;
	}
	
	/**
	 * 是否祖先文件（即：祖先路径是文件的父级目录）
	 */
	public static boolean isAncestor(File ancestor, File child) {
		AssertUtils.notNull(ancestor, "参数不能为空！");
		AssertUtils.notNull(child, "参数不能为空！");
		
		// The walk starts at the parent, so a file is never its own ancestor; File.equals compares
		// path text, so both arguments need the same form, as the canonical paths from
		// resolveInRoot have.
		File parent = child.getParentFile();
		while (parent != null) {
			if (parent.equals(ancestor)) return true;
			parent = parent.getParentFile();
		}
		return false;
	}
}
