/*
 * Publishes a LazyStarter service with level=LATEST. When the component becomes valid, it records
 * in a properties file under the framework install directory that the system has started. onstart
 * loads the whole file, sets one key and writes everything back, so other keys in the file are
 * kept. Reading creates the file and its directory first if they are missing.
 */
package com.ixvovik.vcore.lazy;

import com.ixvovik.itop.systemlog.api.Logger;
import com.ixvovik.itop.systemlog.api.LoggerFactory;
import com.ixvovik.vcore.beans.LazyStarter;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.StaticServiceProperty;
import org.apache.felix.ipojo.annotations.Validate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Properties;

import org.osgi.framework.FrameworkUtil;

/**
 * 延迟启动的最新等级启动类。<br/>
 * 以level=LATEST发布，生效时在系统信息文件中把系统状态记为started。<br/>
 */
@Provides(properties=@StaticServiceProperty(name="level", type="String", value="LATEST", mandatory=true))
@Component
@Instantiate
public class LazyStartLatest implements LazyStarter {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Key whose value onstart sets to "started", overwriting any previous value.
     */
    private static final String system_state_key = "system.state";
    /**
     * Appended to the install directory. For example, "/opt/fw" gives "/opt/fw/work/system.info".
     */
    private static final String systemInfoPath = "/work/system.info";
    /**
     * Framework property holding the install directory, read from the bundle context on each load
     * and write.
     */
    private static final String FRAMEWORK_INSTALL_DIR_PROPERTY = "VCore.framework.installDir";//获取framework安装目录
    public LazyStartLatest() {

    }

    @Validate
    private void onstart() {

        logger.warn("[LazyStartLatest] onstart..");

        // If loading failed, the returned properties hold only what was read, and the write below
        // replaces the file with that content plus the state key.
        Properties properties = loadSystemInfos();
        properties.setProperty(system_state_key, "started");
        writeSystemInfos(properties);

    }

    //读取系统信息文件，文件或目录不存在时先创建
    private Properties loadSystemInfos(){
        Properties properties = new Properties();
        String frameworkInstallDir = FrameworkUtil.getBundle(this.getClass()).getBundleContext().getProperty(FRAMEWORK_INSTALL_DIR_PROPERTY);
        String path = frameworkInstallDir + systemInfoPath;
        InputStream in = null;
        InputStreamReader reader = null;
        try {
            File systemInfoFile = new File(path);
            // Creating the directory and an empty file first means the read that follows opens an
            // existing file and yields an empty set on first startup.
            if (!systemInfoFile.getParentFile().exists()) {
                systemInfoFile.getParentFile().mkdirs();
            }
            if (!systemInfoFile.exists()) {
                systemInfoFile.createNewFile();
            }
            in =  new FileInputStream(systemInfoFile);
            reader = new InputStreamReader(in,"UTF-8");
            // Reading through a UTF-8 reader matches the UTF-8 writer used when storing, so
            // non-ASCII values survive a round trip.
            properties.load(reader);
        } catch (IOException e) {
            // Read errors are only printed, so startup continues with whatever properties were
            // loaded.
            e.printStackTrace();
        } finally {
            try{if(in != null){in.close();}}catch (Exception e){}
            try{if(reader != null){reader.close();}}catch (Exception e){}
        }
        return properties;
    }

    private void writeSystemInfos(Properties properties){
        String frameworkInstallDir = FrameworkUtil.getBundle(this.getClass()).getBundleContext().getProperty(FRAMEWORK_INSTALL_DIR_PROPERTY);
        String path = frameworkInstallDir + systemInfoPath;
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        try {
            // Opening the stream truncates the existing file before the new content is stored.
            fos = new FileOutputStream(path);
            osw = new OutputStreamWriter(fos,"UTF-8");
            // A null comment omits the header comment, but store still writes a timestamp line
            // before the entries.
            properties.store(osw, null);
        } catch (IOException e) {
            logger.warn("updating systemInfo error");
        } finally {
            try{if(fos != null){fos.close();}}catch (Exception e){}
            try{if(osw != null){osw.flush();osw.close();}}catch (Exception e){}
        }
    }
}
