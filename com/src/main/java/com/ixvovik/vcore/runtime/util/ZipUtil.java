/*
 * Extracts zip archives into a directory and builds archives from files or folders using the
 * org.apache.tools.zip classes. unZip walks the entries, rejects any whose resolved path leaves
 * the output directory, creates the folders it needs and copies each file's bytes. The public zip
 * overloads all reach the list-based method, which recreates the target file and then recurses
 * through each input with the private zip. That method writes a folder entry followed by its
 * children, or a file entry followed by its contents.
 */
package com.ixvovik.vcore.runtime.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipException;

import org.apache.commons.io.IOUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class ZipUtil {
	/**
	 * 解压文件
	 * 
	 * @param zipFilePath
	 *            解压文件路径
	 * @param outputDirectory
	 *            文件保存路径
	 * @param deleteZipFile
	 *            解压后是否删除压缩文件
	 */
	public static void unZip(String zipFilePath, String outputDirectory,
			boolean deleteZipFile) throws Exception {
		int fileSum = 0;
		List fileNames = new ArrayList();
		File zfile = new File(zipFilePath);
		// A blank output directory means extraction goes to an unzip folder beside the archive;
		// for /data/a.zip that is /data/unzip.
		if (outputDirectory == null || outputDirectory.trim().length() == 0) {// 解压到压缩文件所在目录下的unzip目录
			outputDirectory = zfile.getParentFile().getAbsolutePath()
					+ "//unzip";
		}

		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(zipFilePath);
			Enumeration entries = zipFile.getEntries();
			ZipEntry zipEntry = null;
			createDirectory(outputDirectory, "");
			while (entries != null && entries.hasMoreElements()) {
				zipEntry = (ZipEntry) entries.nextElement();
				// Each entry is checked before anything is created for it, so a failing name stops
				// extraction partway, and earlier entries stay on disk.
				checkEntryPath(outputDirectory, zipEntry.getName());
				if (zipEntry.isDirectory()) {// 文件夹
					String name = zipEntry.getName();
					// Directory entry names end with a separator, which is dropped before mkdir.
					name = name.substring(0, name.length() - 1);
					File f = new File(outputDirectory + File.separator + name);
					f.mkdir();
				} else {
					String fileName = zipEntry.getName();
					fileName = fileName.replace('\\', '/');
					if (fileName.indexOf("/") != -1) {
						// Parent folders of a nested entry are made one level at a time; for
						// a/b/c.txt this creates a, then a/b, under the output directory.
						createDirectory(outputDirectory,
								fileName.substring(0, fileName.lastIndexOf("/")));
						fileName = fileName.substring(
								fileName.lastIndexOf("/") + 1, fileName.length());
					}
					File f = new File(outputDirectory + File.separator
							+ zipEntry.getName());
					fileNames.add(f.getName());
					f.createNewFile();
					InputStream in = zipFile.getInputStream(zipEntry);
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(f);
						IOUtils.copy(in, out);
					} finally {
						IOUtils.closeQuietly(in);
						IOUtils.closeQuietly(out);
					}
				}
			}
			// The archive is closed before the optional delete so the file is no longer held open;
			// the quiet close in finally then does nothing harmful.
			zipFile.close();
			if (deleteZipFile)
				new File(zipFilePath).delete();
		} catch (ZipException zipEx) {
			zipEx.printStackTrace();
			throw zipEx;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			ZipFile.closeQuietly(zipFile);
		}

	}

	private static void checkEntryPath(String outputDirectory, String entryName)
			throws IOException {
		// Both paths are made canonical, so ".." segments and links are resolved before comparing.
		// With output /tmp/out, the entry ../x.txt resolves to /tmp/x.txt, which is outside the
		// base, and the call throws.
		File base = new File(outputDirectory).getCanonicalFile();
		File target = new File(outputDirectory + File.separator + entryName)
				.getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath())) {
			throw new ZipException("压缩条目路径超出解压目录：" + entryName);
		}
	}

	private static void createDirectory(String directory, String subDirectory) {
		String dir[];
		File dirFile = new File(directory);
		try {
			// When a sub path is given or the base already exists, each segment of the sub path is
			// created under the base in turn. Otherwise only the base is created, together with
			// all its parents. Exceptions are printed and not rethrown.
			if ((subDirectory != null && subDirectory.trim().length() != 0)
					|| dirFile.exists()) {
				if (subDirectory != null || subDirectory.trim().length() > 0) {
					dir = subDirectory.replace('\\', '/').split("/");

					for (int i = 0; i < dir.length; i++) {
						File subFile = new File(directory + File.separator + dir[i]);
						if (!subFile.exists())
							subFile.mkdir();
						directory = directory + File.separator + dir[i];
					}
				}
			} else {
				dirFile.mkdirs();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public static void zip(String zipFilePath, File inputFile) throws Exception {
		zip(zipFilePath, inputFile, false);
	}

	public static void zip(String zipFilePath, File inputFile,
			boolean putThisDirFirst) throws Exception {

		List<File> inputFileList = new ArrayList<File>();
		inputFileList.add(inputFile);
		zip(zipFilePath, inputFileList, putThisDirFirst);

	}

	private static File makeZipFile(String zipFilePath) {
		File zipFile = new File(zipFilePath);
		if (zipFile.exists()) {
			zipFile.delete(); // 删除旧文件
		} else {
			// Only the parent folders are created, with or without a dot in the name, so the
			// FileOutputStream on the path can create the archive.
			int p = zipFile.getName().lastIndexOf(".");
			if (p > -1) {
				zipFile.getParentFile().mkdirs();
			} else {
				zipFile.getAbsoluteFile().getParentFile().mkdirs();
			}
		}
		return zipFile;
	}

	/**
	 * @param zipFilePath
	 * @param inputFileList
	 */
	public static void zip(String zipFilePath, List<File> inputFileList) {
		zip(zipFilePath, inputFileList, false);
	}

	/**
	 * @param zipFilePath
	 * @param inputFileList
	 * @param putThisDirFirst
	 */
	public static void zip(String zipFilePath, List<File> inputFileList,
			boolean putThisDirFirst) {
		if (inputFileList == null || inputFileList.isEmpty()) {
			return;
		}
		makeZipFile(zipFilePath);
		ZipOutputStream out = null;
		try {
			// Append mode is harmless here because makeZipFile has just deleted any old archive,
			// so the stream starts an empty file.
			out = new ZipOutputStream(new FileOutputStream(zipFilePath,
					true));
			for (File inputFile : inputFileList) {
				zip(out, inputFile, "", null, putThisDirFirst);
			}
		} catch (Exception e) {
			throw new RuntimeException("压缩文件出错", e);
		} finally {
			if (out != null) {
				IOUtils.closeQuietly(out);
			}
		}

	}

	/**
	 * Being static synchronized, every call in any thread takes the ZipUtil class lock; the
	 * recursion re-enters it freely.
	 */
	private synchronized static void zip(ZipOutputStream out, File f,
			String base, String comment, boolean putThisDirFirst) throws Exception {// 方法重载
		// Missing files and nulls are skipped without an error, so a list with a vanished path
		// still produces an archive of the rest.
		if (out == null || f == null || !f.exists()) {
			return;
		}
		ZipEntry zipEntry = null;
		if (f.isDirectory()) {// 如果是文件夹的话
			File[] children = f.listFiles();
			if (putThisDirFirst && base != null && base.length() == 0) {// 如果ctx文件名不含文件夹路径(父目录)，则保留本目录
				base = "" + f.getName();
			}
			// ctx is taken after base is replaced, so with putThisDirFirst the directory's own
			// entry comes first; the top folder without it gets no entry of its own.
			String ctx = base + "/";
			zipEntry = new ZipEntry(ctx);
			if (comment != null && comment.length() > 0) {
				zipEntry.setComment(comment);
			}
			if (base.length() > 0)
				out.putNextEntry(zipEntry);
			// A slash is added only to a non-empty base. For a folder lib holding a.jar,
			// putThisDirFirst yields lib/ and lib/a.jar, and without it the archive holds just
			// a.jar.
			base = base.length() == 0 ? "" : base + "/";
			for (int i = 0; children != null && i < children.length; i++) {
				zip(out, children[i], base + children[i].getName(), comment, putThisDirFirst);
			}
		} else {
			// For a file, base is already its full path inside the archive, built by the caller
			// from the parent prefix and the file name.
			zipEntry = new ZipEntry(base);
			if (comment != null && comment.length() > 0) {
				zipEntry.setComment(comment);
			}
			out.putNextEntry(zipEntry);

			FileInputStream in = new FileInputStream(f);
			try {
				IOUtils.copy(in, out);
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
	}
	

	public static void main(String []args){
	}
}
