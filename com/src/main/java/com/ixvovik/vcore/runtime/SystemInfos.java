/*
 * Loads the properties file work/system.info under a felix home as UTF-8, first creating its
 * folder and an empty file when they are absent. Callers read and change one shared Properties
 * object through getProperties or setProperty, then call store to write it back. Nothing reaches
 * the file until store is called, and store rewrites the whole file.
 */
package com.ixvovik.vcore.runtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

/**
 * 系统信息文件 FELIX_HOME/work/system.info（UTF-8），不存在时创建
 */
public class SystemInfos {

    private static final String SYSTEM_INFO_PATH = "work/system.info";

    private final File file;

    private final Properties properties = new Properties();

    private SystemInfos(File file) {
        this.file = file;
    }

    public static SystemInfos loadSystemInfos(String felixHome) throws IOException {
        SystemInfos infos = new SystemInfos(new File(felixHome, SYSTEM_INFO_PATH));
        // A fresh home has no work folder yet, so it is created before the empty file is made.
        if (!infos.file.getParentFile().exists()) {
            infos.file.getParentFile().mkdirs();
        }
        if (!infos.file.exists()) {
            infos.file.createNewFile();
        }
        Reader reader = new InputStreamReader(new FileInputStream(infos.file), "UTF-8");
        try {
            infos.properties.load(reader);
        } finally {
            reader.close();
        }
        return infos;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    public void store() throws IOException {
        // Truncates and rewrites the file; with a null header, Properties.store still writes a
        // date comment line before the entries.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            properties.store(writer, null);
        } finally {
            writer.close();
        }
    }
}
