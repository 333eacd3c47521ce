package com.ixvovik.vcore.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * STAND-IN, not the real servers. One small HTTP program on 127.0.0.1 that answers the URLs the
 * platform builds:
 * <ul>
 * <li>sign-in (a plain stand-in): the rule sets a0000_AuthenticateClient and
 * a0000_ValidateUserLogoutOnline, with accounts from a properties file; no licence logic;</li>
 * <li>vstore repository and file server (a working replacement): GetProductComponentVerForZip, the
 * rule set a0000_GetVPlatformOwnerComponentVers and FileDown, computed from the bundle jars of a
 * folder with one subfolder per library;</li>
 * <li>environment information receiver: every other POSTed form is printed and appended to a file.</li>
 * </ul>
 * Usage: StandInServer [-port N] [-accounts FILE] [-repo DIR] [-received FILE]
 */
public class StandInServer {

    /** The AES key with which the launcher encrypts the qrcode parameter of the logout check. */
    private static final String LOGOUT_QRCODE_KEY = "AES_KEY_HERE_16B";

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final Properties accounts = new Properties();
    private final File repo;
    private final File received;
    private final Set<String> signedIn = Collections.synchronizedSet(new java.util.HashSet<String>());

    public StandInServer(int port, File accountsFile, File repo, File received) throws IOException {
        InputStream in = new FileInputStream(accountsFile);
        try {
            accounts.load(in);
        } finally {
            in.close();
        }
        this.repo = repo;
        this.received = received;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    StandInServer.this.handle(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.put(args[i], args[i + 1]);
        }
        StandInServer stub = new StandInServer(Integer.parseInt(opts.getOrDefault("-port", "18080")),
                new File(opts.getOrDefault("-accounts", "stubs/accounts.properties")),
                new File(opts.getOrDefault("-repo", "stubs/repo")),
                new File(opts.getOrDefault("-received", "stubs/target/received.txt")));
        stub.start();
        System.out.println("stand-in listening on http://127.0.0.1:" + stub.getPort());
    }

    private void handle(HttpExchange exchange) throws Exception {
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        params.putAll(parseForm(body));
        if (!exchange.getRequestURI().getPath().endsWith("module-operation!executeOperation")) {
            receive(params);
            sendJson(exchange, Collections.singletonMap("success", true));
            return;
        }
        String operation = params.get("operation");
        Map<String, Object> data = tokenData(params.get("token"));
        if ("CallServerRuleChain".equals(operation)) {
            Map<String, Object> ruleParams = new HashMap<String, Object>();
            for (Object param : (List<?>) data.get("params")) {
                Map<?, ?> p = (Map<?, ?>) param;
                ruleParams.put((String) p.get("paramName"), p.get("paramValue"));
            }
            Map<String, Object> response = new HashMap<String, Object>();
            Object results = ruleChain((String) data.get("ruleChainId"), ruleParams);
            response.put("success", results != null);
            response.put("msg", results != null ? "" : "未知活动集：" + data.get("ruleChainId"));
            response.put("data", Collections.singletonMap("results", results));
            sendJson(exchange, response);
        } else if ("GetProductComponentVerForZip".equals(operation)) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(zipped);
            zip.putNextEntry(new ZipEntry("comptVerLst.dat"));
            zip.write(JSON.writeValueAsBytes(components((String) data.get("partLibCode"))));
            zip.closeEntry();
            zip.close();
            send(exchange, 200, "application/zip", zipped.toByteArray());
        } else if ("FileDown".equals(operation)) {
            File file = new File(repo, String.valueOf(data.get("dataId"))).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(repo.getCanonicalPath() + File.separator)) {
                send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/java-archive", readAll(new FileInputStream(file)));
            }
        } else {
            send(exchange, 404, "text/plain", ("unknown operation " + operation).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Map<String, Object> ruleChain(String code, Map<String, Object> params) throws Exception {
        Map<String, Object> results = new HashMap<String, Object>();
        if ("a0000_AuthenticateClient".equals(code)) {
            String account = (String) params.get("account");
            String password = account == null ? null : accounts.getProperty(account);
            boolean ok = password != null && md5(password).equalsIgnoreCase((String) params.get("pwd"));
            if (ok) {
                signedIn.add(account);
            }
            results.put("success", ok);
            results.put("msg", ok ? "登录成功" : "账号或密码错误");
        } else if ("a0000_ValidateUserLogoutOnline".equals(code)) {
            Map<?, ?> qrcode = JSON.readValue(decryptAES((String) params.get("qrcode")), Map.class);
            String account = (String) qrcode.get("account");
            boolean ok = signedIn.remove(account);
            Map<String, Object> verify = new HashMap<String, Object>();
            verify.put("verify_ok", ok);
            verify.put("msg", ok ? "用户" + account + "注销成功！" : "用户" + account + "未登录！");
            results.put("result", Collections.singletonMap("result", JSON.writeValueAsString(verify)));
        } else if ("a0000_GetVPlatformOwnerComponentVers".equals(code)) {
            List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();
            if ("RuntimeJava".equals(params.get("componentType"))) {
                for (Map<String, Object> info : components((String) params.get("partLibType"))) {
                    if (info.get("symbolicName").equals(params.get("mainCode"))) {
                        values.add(info);
                    }
                }
            }
            Map<String, Object> datas = Collections.<String, Object>singletonMap("values", values);
            Map<String, Object> result = Collections.<String, Object>singletonMap("datas", datas);
            results.put("componentVers", Collections.singletonMap("result", result));
        } else {
            return null;
        }
        return results;
    }

    /** The components of a library, from the bundle jars in repo/&lt;lib&gt;. */
    private List<Map<String, Object>> components(String lib) throws Exception {
        List<Map<String, Object>> infos = new ArrayList<Map<String, Object>>();
        File[] jars = lib == null ? null : new File(repo, lib).listFiles();
        if (jars == null) {
            return infos;
        }
        for (File jar : jars) {
            if (!jar.getName().endsWith(".jar")) {
                continue;
            }
            JarFile jarFile = new JarFile(jar);
            Attributes attrs;
            try {
                attrs = jarFile.getManifest().getMainAttributes();
            } finally {
                jarFile.close();
            }
            String lastModified = attrs.getValue("Bnd-LastModified");
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("symbolicName", attrs.getValue("Bundle-SymbolicName").split(";")[0].trim());
            info.put("bundleVersion", attrs.getValue("Bundle-Version"));
            info.put("lastModified", lastModified != null ? lastModified : String.valueOf(jar.lastModified()));
            info.put("fileId", lib + "/" + jar.getName());
            info.put("fileMD5", md5(readAll(new FileInputStream(jar))));
            info.put("componentType", "RuntimeJava");
            infos.add(info);
        }
        return infos;
    }

    private synchronized void receive(Map<String, String> form) throws IOException {
        String line = JSON.writeValueAsString(new TreeMap<String, String>(form));
        System.out.println("environment information: " + line);
        if (received != null) {
            received.getAbsoluteFile().getParentFile().mkdirs();
            Writer out = new OutputStreamWriter(new FileOutputStream(received, true), StandardCharsets.UTF_8);
            try {
                out.write(line + "\n");
            } finally {
                out.close();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> tokenData(String token) throws IOException {
        if (token == null) {
            return new HashMap<String, Object>();
        }
        // FileDown puts the token into the URL encoded twice
        while (!token.startsWith("{")) {
            token = URLDecoder.decode(token, "UTF-8");
        }
        Map<String, Object> data = (Map<String, Object>) JSON.readValue(token, Map.class).get("data");
        return data != null ? data : new HashMap<String, Object>();
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                params.put(URLDecoder.decode(pair.substring(0, index), "UTF-8"),
                        URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String decryptAES(String hex) throws Exception {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(LOGOUT_QRCODE_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }

    private static String md5(String text) throws Exception {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void sendJson(HttpExchange exchange, Object value) throws IOException {
        send(exchange, 200, "application/json;charset=UTF-8", JSON.writeValueAsBytes(value));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
