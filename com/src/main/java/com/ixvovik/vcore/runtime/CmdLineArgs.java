/*
 * Parses launch arguments written as a flag joined to its value, such as "-port8090" or "-pabc",
 * into fields that the getters return; parse is shorthand for the constructor. Each argument goes
 * through one else-if chain that tests prefixes in a fixed order, so the first matching flag wins
 * and arguments that match no flag are ignored. A valid port is also copied into the HTTP service
 * port system property.
 */
package com.ixvovik.vcore.runtime;

import java.io.File;

/**
 * 平台启动时解析命令行参数<br>
 *  -port : 容器启动端口，如-port8090
 *  -u : 用户名，如：-u<br>
 *  -p : 密码，如：-p1<br>
 *  -k : 秘钥，如：-kxxxxxxxx<br>
 *  -d : 秘钥DES算法的key，如：-dxxx<br>
 *  -home : Felix安装路径<br>
 *  -mode : 运行模式<br>
 *  -context: 上下文路径<br>
 */
public class CmdLineArgs {

    // http-bridge服务的侦听端口key
    private static final String HTTP_PORT_PROPERTY = "org.osgi.service.http.port";

    private final static String PORT_KEY = "-port";
    private final static String USER_KEY = "-u";
    private final static String PWD_KEY = "-p";
    private final static String DES_STR = "-k";
    private final static String DES_KEY = "-d";
    public final static String FELIXHOME_KEY = "-home";
    public final static String RUNMODE_KEY = "-mode";
    //内嵌在Web容器中运行
    public final static String RUNMODE_RunInWebServer = "RunInWebServer";
    public final static String CONTEXT_PATH_KEY = "-context";

    /**
     * Each field stays null when its flag is absent; if a flag repeats, the last occurrence wins.
     */
    private Integer port;
    private String user;
    private String pwd;

    private String desStr;
    private String desKey;
    private File felixHome;
    private String runMode;
    private String contextPath;

    public CmdLineArgs(String[] args) {
        if (args != null) {
            for (String part : args) {
                if (part == null || "".equals(part)) {
                    continue; //do-nothing
                }
                // This test must come before the "-p" test, because "-port8090" also starts with
                // "-p" and would otherwise be stored as the password "ort8090".
                if (part.startsWith(PORT_KEY)) {
                    // A bare "-port" sets nothing, and because the else-if chain ends here it is
                    // not read as a password either.
                    if (part.length() > PORT_KEY.length()) {
                        // A non-numeric value such as "-portabc" makes parseInt throw
                        // NumberFormatException, which aborts construction before the system
                        // property is set.
                        this.port = Integer.parseInt(part.substring(PORT_KEY.length()));
                        // 更新侦听端口号系统属性值
                        System.setProperty(HTTP_PORT_PROPERTY, String.valueOf(this.port));
                    }
                } else if (part.startsWith(USER_KEY)) {
                    // The value can be empty: "-u" alone yields "" rather than null.
                    this.user = part.substring(USER_KEY.length());
                } else if (part.startsWith(PWD_KEY)) {
                    this.pwd = part.substring(PWD_KEY.length());
                } else if (part.startsWith(DES_STR)) {
                    this.desStr = part.substring(DES_STR.length());
                } else if (part.startsWith(DES_KEY)) {
                    this.desKey = part.substring(DES_KEY.length());
                } else if (part.startsWith(FELIXHOME_KEY)) {
                    // A relative path is kept as given and resolves against the process working
                    // directory when the File is used.
                    this.felixHome = new File(part.substring(FELIXHOME_KEY.length()));
                } else if (part.startsWith(RUNMODE_KEY)) {
                    this.runMode = part.substring(RUNMODE_KEY.length());
                } else if (part.startsWith(CONTEXT_PATH_KEY)) {
                    this.contextPath = part.substring(CONTEXT_PATH_KEY.length());
                }

            }
        }
    }

    public static CmdLineArgs parse(String[] args) {
        return new CmdLineArgs(args);
    }

    public Integer getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPwd() {
        return pwd;
    }

    public String getDesStr() {
        return desStr;
    }

    public String getDesKey() {
        return desKey;
    }

    public File getFelixHome() {
        return felixHome;
    }

    public String getRunMode() {
        return runMode;
    }

    public String getContextPath() {
        return contextPath;
    }

}
