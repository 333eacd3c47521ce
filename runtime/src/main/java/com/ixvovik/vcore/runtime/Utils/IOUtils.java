/*
 * Saves login choices as key/value pairs in a properties file under a shared home directory, and
 * writes a logout QR code image beside it. The home directory is a static field, so setFelixHome
 * must be called before saveLoginMessage, writeProperties or createLogoutQRCode resolve their
 * paths. getLoginMessage takes the directory as an argument instead. saveLoginMessage writes all
 * five keys in one store when none of the first four exists yet; otherwise it rewrites the file
 * once per key through writeProperties. Streams are closed through quietClose, which swallows
 * close failures.
 */
package com.ixvovik.vcore.runtime.Utils;

import com.ixvovik.vcore.runtime.login.LoginManagerImpl;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class IOUtils {
	/**
	 * Relative to the home directory and shared by the save, read and update paths, so all three
	 * work on the same file.
	 */
	private String systemInfo = "work/system.info";
	private String logoutQRCode = "work/logout.png";
	/**
	 * Property keys in positional order: entry i of a login message array is stored under
	 * loginMsg[i]. Entry 4 is never taken from the caller; saveLoginMessage always writes it as
	 * "false".
	 */
	private String[] loginMsg = new String[] { "userAccount", "userPwd",
			"isSaved", "isAutoLogin", "cancel" };
	/**
	 * Static, so one home directory is shared by every instance and is also set from
	 * LoginManagerImpl through setFelixHome.
	 */
	private static File felixHome;
	/**
	 * Builds the logout QR image that createLogoutQRCode writes to disk.
	 */
	private static LoginManagerImpl loginManagerImpl = new LoginManagerImpl();

	/**
	 * 保存登录用户信息
	 * @param logMsg
	 */
	public void saveLoginMessage(String[] logMsg) throws IOException{
		// If setFelixHome was never called, the parent is null and the path resolves relative to
		// the working directory.
		File file = new File(getFelixHome(), systemInfo);
		// Missing directories and an empty file are created first so the load below does not fail
		// on a first run.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		if (!file.exists()) {
			file.createNewFile();
		}
		Properties properties = new Properties();
		InputStream in = null;
		OutputStream out = null;
		in = new FileInputStream(file);
		properties.load(in);
		// The whole set is written at once only when none of the four credential keys exists yet;
		// if any one of them exists, the else branch updates the keys one by one.
		if ((properties.get(loginMsg[0]) == null
				&& properties.get(loginMsg[1]) == null
				&& properties.get(loginMsg[2]) == null && properties
				.get(loginMsg[3]) == null)) {
			// Expects logMsg to have at least four entries; the cancel key is reset to "false"
			// rather than read from logMsg.
			try {
				properties.put(loginMsg[0], logMsg[0]);
				properties.put(loginMsg[1], logMsg[1]);
				properties.put(loginMsg[2], logMsg[2]);
				properties.put(loginMsg[3], logMsg[3]);
				properties.put(loginMsg[4], "false");
				// Opening the output stream truncates the file, so this has to come after load has
				// copied the old content into properties.
				out = new FileOutputStream(file);
				properties.store(out, "");
			} finally {
				this.quietClose(in);
				this.quietClose(out);
			}
		} else {
			// The read stream is closed before writeProperties reopens the same file, so each of
			// the five updates re-reads and rewrites the whole file.
			this.quietClose(in);
			this.writeProperties(loginMsg[0], logMsg[0]);
			this.writeProperties(loginMsg[1], logMsg[1]);
			this.writeProperties(loginMsg[2], logMsg[2]);
			this.writeProperties(loginMsg[3], logMsg[3]);
			this.writeProperties(loginMsg[4], "false");
		}

	}

	/**
	 * Accepts null and drops any exception, so a failed close in a finally block cannot replace
	 * the method's own outcome.
	 */
	private void quietClose(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 获取登录用户信息
	 * @param felixHome
	 * @return
	 */
	public String[] getLoginMessage(File felixHome) {
		// Uses the directory passed in rather than the static home, so it works before
		// setFelixHome has been called.
		File file = new File(felixHome, systemInfo);
		
		Properties properties = new Properties();
		String[] logMsg = null;
		InputStream in = null;
		
		try {
			if (file.exists()) {
				in = new FileInputStream(file);
					properties.load(in);
					// A result is built only when all four credential keys are present; a missing
					// file, unreadable file or incomplete set returns null.
					if(properties.get(loginMsg[0]) != null
					&& properties.get(loginMsg[1]) != null
					&& properties.get(loginMsg[2]) != null
					&& properties.get(loginMsg[3]) != null){
						logMsg = new String[5];
						logMsg[0] = (String) properties.get(loginMsg[0]);
						logMsg[1] = (String) properties.get(loginMsg[1]);
						logMsg[2] = (String) properties.get(loginMsg[2]);
						logMsg[3] = (String) properties.get(loginMsg[3]);
						// The cancel key may be absent, which leaves entry 4 null; doLogin checks
						// for that before using it.
						logMsg[4] = (String) properties.get(loginMsg[4]);
					}	
			}
		} catch (FileNotFoundException e) {
			return logMsg;
		} catch (IOException e) {
			return logMsg;
		}finally{
			quietClose(in);
		}
		return logMsg;
	}

	/**
	 * Reads the whole file, sets one key and stores the file again. Does nothing if the file does
	 * not exist, and on I/O failure prints to stderr instead of throwing.
	 */
	public void writeProperties(String keyname, String keyvalue){
		File file = new File(IOUtils.getFelixHome(), systemInfo);
		Properties prop = new Properties();
		InputStream in = null;
		OutputStream os = null;
		try {
			if (file.exists()) {
				in = new FileInputStream(file);
				prop.load(in);
				// Opened only after load, because opening it truncates the file.
				os = new FileOutputStream(file);
				prop.setProperty(keyname, keyvalue);
				prop.store(os, "Update '" + keyname + "' value");
			}
		} catch (IOException e) {
			System.err.println("属性文件更新错误");
		}finally{
			quietClose(in);
			quietClose(os);
		}
	}
	
	/**
	 * Gets the image from LoginManagerImpl and writes it as PNG under the home directory. Failures
	 * are logged, not thrown. This includes a null image, which ImageIO.write rejects with
	 * IllegalArgumentException.
	 */
	public void createLogoutQRCode(String url,String username,String key,String ticket) {
		BufferedImage bi = loginManagerImpl.createLogoutQRCode(url,username,key,ticket);
		File file = new File(getFelixHome(), logoutQRCode);
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			ImageIO.write(bi, "png", file);
		} catch (IOException | IllegalArgumentException e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getMessage(), e);
		}
	}

	public static File getFelixHome() {
		return felixHome;
	}

	public static void setFelixHome(File felixHome) {
		IOUtils.felixHome = felixHome;
	}
	
}
