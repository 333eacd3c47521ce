/*
 * Builds one form-encoded report of product and host details and posts it to the receiving URL.
 * call starts from initParams, so every expected key is present. It fills the version and library
 * name from the product config and stops without sending for the desktop package. It then adds the
 * decrypted user account from system.info, plus OS, CPU, memory and local IP from
 * genEnvironmentInfo. The pairs are URL-encoded, joined with "&" and sent by doPostRequest, which
 * reads the response and drops it. Failures are swallowed and call returns true on every path.
 */
package com.ixvovik.vcore.runtime.sender;

import com.sun.management.OperatingSystemMXBean;
import com.ixvovik.vcore.runtime.Utils.CryptoUtils;
import com.ixvovik.vcore.runtime.util.OSArchUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import java.lang.management.ManagementFactory;

/**
 * 发送环境信息
 * 
 *
 */
public class EnvironmentSenderTask implements Callable<Object> {
    
    /**
     * Set once by the constructor and only read afterwards.
     */
    private String receiveServerUrl;
    
    private String baseDir;
    
    public EnvironmentSenderTask(String baseDir, String receiveServerUrl) {
        
        this.receiveServerUrl = receiveServerUrl;
        
        this.baseDir = baseDir;
    }
    
    /**
     * 名称映射表
     */
    private static Map<String, String> nameMappings = new HashMap<String, String>();
    
    static {
        // Maps vstorePartLib codes to the display names sent as LibName; a code not listed here is
        // sent unchanged.
        nameMappings.put("dev", "开发库(内测)");
        nameMappings.put("test", "测试库(内测)");
        nameMappings.put("release", "稳定版");
        nameMappings.put("experience", "体验版");
    }

    public Object call() throws Exception {
        
        try {
            
            // Pre-filled with empty strings so each field is present in the request even when its
            // source file or value is missing.
            Map<String, String> paramInfos = initParams();
            
            String productPackage = "";
            
            File productConfigFile = new File(baseDir, "/productconfig/productconfig.properties");
            
            if (productConfigFile.exists()) {

                // loadPropertiesInfos returns null if the file no longer exists at load time, so
                // the null check below is needed.
                Properties productConfigInfos = loadPropertiesInfos(productConfigFile.getAbsolutePath());

                if (productConfigInfos != null) {
                    
                    String libtype = productConfigInfos.getProperty("vstorePartLib");
                    
                    String productConfigVersion = productConfigInfos.getProperty("productConfigVersion");
                    
                    // May be null when the key is absent; the desktop check compares from the
                    // literal side, so null simply counts as not desktop.
                    productPackage = productConfigInfos.getProperty("package");
                    
                    // 根据库类型设置相应的库名
                    if (nameMappings.containsKey(libtype)) {
                        
                        libtype = nameMappings.get(libtype);
                    }

                    paramInfos.put("SystemVersion", productConfigVersion);
                    
                    paramInfos.put("LibName", libtype);
                }
            }
            
            // 判断是否为desktop产品包，如果是则直接返回，不发送信息
            if ("desktop".equalsIgnoreCase(productPackage)) {
                
                // For the desktop package, the account lookup and the POST are both skipped, yet
                // the task still reports true.
                return true;
            }
            
            // 获取用户账号信息
            File systemInfoFile = new File(baseDir, "/work/system.info");
            
            if (systemInfoFile.exists()) {

                Properties systemInfos = loadPropertiesInfos(systemInfoFile.getAbsolutePath());
                
                if (systemInfos != null) {
                    
                    String userAccount = systemInfos.getProperty("userAccount");
                    
                    if (!(userAccount == null || "".equals(userAccount))) {
                        
                        // The stored account is AES-encrypted and is decrypted with a fixed key
                        // given here; a blank or missing account leaves UserName empty.
                        paramInfos.put("UserName", CryptoUtils.decryptAES(userAccount, "REPLACE_ME_KEY16"));
                    }
                }
            }
            
            //获取环境信息
            Map<String, String> environmentInfo = genEnvironmentInfo();
            
            // Copies values from the internal keys of genEnvironmentInfo to the field names the
            // receiving service expects.
            paramInfos.put("OperatingSystem", environmentInfo.get("osName"));
            
            paramInfos.put("BitOperatingSystem", environmentInfo.get("osBit"));
            
            paramInfos.put("CpuInfo", environmentInfo.get("cpu"));
            
            paramInfos.put("SystemMemory", environmentInfo.get("memory"));
            
            String ip = "";
            
            try {
                
                // Address of the local host name; if the lookup fails, IpAddress stays empty.
                ip = InetAddress.getLocalHost().getHostAddress();
            } catch (Exception e) {
            }
            
            paramInfos.put("IpAddress", ip);
            
            //进行URL编码
            StringBuffer strBuffer = new StringBuffer();
            
            // HashMap iteration order decides the field order in the body. Only the values are
            // encoded; the keys are fixed ASCII names.
            for (Map.Entry<String, String> param : paramInfos.entrySet()) {
                
                strBuffer.append(param.getKey() + "=" + URLEncoder.encode(param.getValue(), "UTF-8"));
                
                strBuffer.append("&");
            }
            
            String paramsValueStr = strBuffer.toString();
            
            // Removes the trailing separator, so "a=1&b=2&" becomes "a=1&b=2".
            if (paramsValueStr.endsWith("&")) {
                
                paramsValueStr = paramsValueStr.substring(0,paramsValueStr.length() - 1);
            }
            
            //开始post发送请求
            doPostRequest(receiveServerUrl, paramsValueStr);
        } catch (Throwable e) {
        }
        
        // Returned whether or not the POST succeeded, because every failure above is swallowed.
        return true;
    }
    
    /**
     * 初始化参数
     * 
     * @return  参数map
     */
    private Map<String, String> initParams() {
        
        // Eight keys, each mapped to an empty string, matching the fields that call later fills.
        Map<String, String> paramInfos = new HashMap<String, String>();
        
        paramInfos.put("SystemVersion", "");

        paramInfos.put("LibName", "");
        
        paramInfos.put("UserName", "");
        
        paramInfos.put("OperatingSystem", "");
        
        paramInfos.put("BitOperatingSystem", "");
        
        paramInfos.put("CpuInfo", "");
        
        paramInfos.put("SystemMemory", "");
        
        paramInfos.put("IpAddress", "");
        
        return paramInfos;
    }
    
    /**
     * 读取本机的环境信息
     * 
     * @return 环境信息
     */
    private  Map<String, String> genEnvironmentInfo() {
        
        // Holds four keys: memory, cpu, osName and osBit.
        Map<String, String> environmentInfoMap = new HashMap<String, String>();
        
        //获取内存信息
        String memoryInfo = "";
        
        try {
            
            // The divisor is one GiB, so the result is in gigabytes.
            double gb = 1024.0 * 1024.0 * 1024.0;
            
            // The com.sun.management subtype exposes total physical memory. If the cast fails, the
            // ClassCastException is caught below and memory stays empty.
            OperatingSystemMXBean osmxb = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();

            double totalMemorySize = osmxb.getTotalPhysicalMemorySize() / gb;
            
            // Rounded up to whole GiB: 15.8 GiB becomes ceil 16.0, giving "16G", while exactly 8.0
            // stays "8G".
            memoryInfo = Math.round(Math.ceil(totalMemorySize)) + "G";
        } catch (Exception e) {
        }
        
        environmentInfoMap.put("memory", memoryInfo);
        
        //获取cpu信息
        java.lang.management.OperatingSystemMXBean osm = ManagementFactory.getOperatingSystemMXBean();
        // 操作系统名称
        String osName = osm.getName();
        
        // Holds the CPU name read from wmic. It stays empty off Windows or on failure, and then
        // the cpu value is only the separator and core count, for example "，8核".
        StringBuffer cpuInfoStrBuf = new StringBuffer();

        InputStreamReader isr = null;
        
        BufferedReader br = null;
        
        Process process = null;
        
        try {
            
            // Any OS name containing "Windows", "windows" or "win" takes this branch, and wmic.exe
            // must also exist at the fixed path below.
            if (osName != null
                    && (osName.indexOf("Windows") != -1 || osName.indexOf("windows") != -1 || osName.indexOf("win") != -1)) {
                
                File file = new File("C:/Windows/System32/wbem/wmic.exe");
                
                if (file.exists()) {

                    List<String> cmdAndParamsList = new ArrayList<String>();

                    cmdAndParamsList.add(file.getCanonicalPath());

                    cmdAndParamsList.add("cpu");

                    cmdAndParamsList.add("get");

                    cmdAndParamsList.add("name");

                    String[] cmd = cmdAndParamsList.toArray(new String[cmdAndParamsList.size()]);

                    // Runs wmic with the arguments cpu get name, inheriting the environment and
                    // working directory. Each non-empty output line is trimmed and appended,
                    // followed by a space.
                    process = Runtime.getRuntime().exec(cmd, null, null);

                    isr = new InputStreamReader(process.getInputStream());

                    br = new BufferedReader(isr);

                    String line = "";

                    while ((line = br.readLine()) != null) {

                        if (!"".equals(line)) {

                            cpuInfoStrBuf.append(line.trim());

                            cpuInfoStrBuf.append(" ");
                        }
                    }

                    // Closed here on the normal path; the finally block closes both again and
                    // destroys the process however the block ends.
                    isr.close();

                    br.close();
                }
            }
        } catch (Exception e) {
        } finally {
            
            if (isr != null) {
                
                try {
                    isr.close();
                } catch (Exception e) {
                }
            }
            
            if (br != null) {
                
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
            
            if (process != null) {
                // Destroying the process ensures the child does not outlive this method, even when
                // reading its output failed.
                process.destroy();
            }
        }
        
        // 获取CPU
        environmentInfoMap.put("cpu", cpuInfoStrBuf.toString() + "，" + String.valueOf(Runtime.getRuntime().availableProcessors()) + "核");
        
        // 获取操作系统
        Properties props = System.getProperties();
        
        // Taken from the os.name system property, not from the MXBean name used for the Windows
        // check above.
        environmentInfoMap.put("osName", props.getProperty("os.name"));
        
        String osBitStr = "";

        // OSArchUtils decides the bitness; the result is sent as a Chinese label.
        if (OSArchUtils.isOS64bit()) {
            
            osBitStr = "64位操作系统";
        } else {

            osBitStr = "32位操作系统";
        }

        environmentInfoMap.put("osBit", osBitStr);
        
        return environmentInfoMap;
    }
    
    /**
     * 读取属性文件信息到properties中
     * 
     * @param propertiesFilePath  属性文件路径
     * @return 属性文件信息
     */
    private static Properties loadPropertiesInfos(String propertiesFilePath) {

        // Returns null when the file does not exist. If an IOException occurs during load, the
        // Properties object created before it is returned, possibly only partly filled.
        Properties infos = null;

        InputStream in = null;

        InputStreamReader is = null;
        
        try {

            File infoFile = new File(propertiesFilePath);
            
            if (infoFile.exists()) {

                infos = new Properties();
                
                in = new FileInputStream(infoFile);
                
                is = new InputStreamReader(in, "UTF-8");
                
                // Reads through a UTF-8 reader, so non-ASCII values load as UTF-8 text.
                infos.load(is);
            }
        } catch (IOException e) {
        } finally {
            
            // Closes the raw stream and the reader separately, each in its own try, so a failure
            // on one does not skip the other.
            if (in != null) {

                try {
                    in.close();
                } catch (Exception e2) {
                }
            }
            
            if (is != null) {

                try {
                    is.close();
                } catch (Exception e2) {
                }
            }
        }

        return infos;
    }
    
    /**
     * 发送post请求
     * 
     * @param urlStr    服务地址
     * @param params    参数信息
     * @return 请求结果
     */
    private static byte[] doPostRequest(String urlStr, String params) {

        // Returns the response bytes, or null on any failure; call ignores the result either way.
        HttpURLConnection conn = null;

        try {

            URL url = new URL(urlStr);

            conn = (HttpURLConnection)url.openConnection();

            conn.setRequestMethod("POST");

            // Allows 10 seconds to connect and 60 seconds to read the response.
            conn.setConnectTimeout(10 * 1000);

            conn.setReadTimeout(60 * 1000);

            conn.setDoOutput(true);

            // Uses the platform default charset, but the body is already pure ASCII: the keys are
            // fixed ASCII names and the values are percent-encoded.
            byte[] bytes = params.getBytes();

            conn.getOutputStream().write(bytes);// 输入参数

            // Getting the input stream completes the request; an HTTP error status raises an
            // IOException here, which ends in the catch and returns null.
            InputStream inStream = conn.getInputStream();

            return readInputStream(inStream, true);
        } catch (Throwable e) {
        } finally {

            if (conn != null) {

                try {
                    // The connection is released in the finally block, whether the request
                    // succeeded or failed.
                    conn.disconnect();
                } catch (Exception e) {
                }
            }
        }

        return null;
    }
    
    /**
     * 读取InputStream
     * 
     * @param inStream   输入流
     * @return 字符数组
     * @throws IOException   IO异常
     */
    private static byte[] readInputStream(InputStream inStream, boolean needClose) throws IOException {

        // Copies the stream in 1024-byte chunks until read returns -1. The try body closes the
        // input stream whatever needClose is; needClose only governs the extra close in finally.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        try {
            byte[] buffer = new byte[1024];

            int len = 0;

            while ((len = inStream.read(buffer)) != -1) {

                outStream.write(buffer, 0, len);
            }

            byte[] data = outStream.toByteArray();// 网页的二进制数据

            outStream.close();

            inStream.close();

            return data;
        } finally {

            if (outStream != null) {

                try {
                    outStream.close();
                } catch (Exception e) {
                }
            }

            if (needClose && inStream != null) {

                try {
                    inStream.close();
                } catch (Exception e) {
                }
            }
        }

    }
}
