/*
 * Talks to a remote operation endpoint over HTTP. Each call sends a JSON "token" form parameter,
 * URL-encoded, in a POST body. doPostRequest is the shared transport: it reads the whole response,
 * checks Content-MD5 when the server sends one, and retries once with a longer read timeout after
 * a timeout. Callers on top of it run a rule chain and pull out its results, or unpack a zip reply
 * into a JSON list. The file also builds download URLs whose token sits in the query string and
 * opens download streams that drop the connection when closed.
 */
package com.ixvovik.vstore.runtime.tools;

import com.ixvovik.vstore.runtime.util.DigesterUtils;
import com.ixvovik.vstore.runtime.util.JsonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ConnectionTool {
    public final static String preUrl = "module-operation!executeOperation?operation=CallServerRuleChain&ajaxRequest=true";
    /**
     * 远程服务器的请求地址
     */
    private static final String operationUrl = "module-operation!executeOperation?ajaxRequest=true";

    /**
     * Sends
     * {"data":{"ruleChainId":code,"params":[{"paramType":"text","paramName":k,"paramValue":v},...]}},
     * and a null or empty params gives an empty list. The reply needs a boolean success: false
     * throws with the server's msg. On success data.results is returned, or an empty map when
     * results is absent.
     */
    public static Map<String, Object> executeRemoteRuleset(String baseUrl, String ruleSetCode, Map<String, Object> params) throws Exception {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("ruleChainId", ruleSetCode);
        List<Map<String, Object>> paramList = new ArrayList<Map<String, Object>>();
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("paramType", "text");
                param.put("paramName", entry.getKey());
                param.put("paramValue", entry.getValue());

                paramList.add(param);
            }
        }
        data.put("params", paramList);
        Map<String, Object> token = new HashMap<String, Object>();
        token.put("data", data);
        String tokenJsonStr = JsonUtils.toJson(token);
        String paramsStr = "token=" + URLEncoder.encode(tokenJsonStr, "UTF-8");
        String urlStr = baseUrl + "/" + preUrl;

        byte[] responseBytes = ConnectionTool.doPostRequest(urlStr, paramsStr);
        String jsonStr = new String(responseBytes, "UTF-8");
        Map<Object, Object> responseMap = JsonUtils.fromJson(jsonStr);
        boolean success = (Boolean) responseMap.get("success");
        if (!success) {
            throw new Exception("执行活动集失败！" + responseMap.get("msg"));
        }
        Map<String, Object> dataMap = (Map<String, Object>) responseMap.get("data");
        Map<String, Object> resultsMap = (Map<String, Object>) dataMap.get("results");
        if (resultsMap != null) {
            resultMap = resultsMap;
        }
        return resultMap;
    }

    /*获取执行活动集业务并返回业务的结果集*/
    public static List executeRemoteRulesetGetComponents(String baseUrl, String ruleSetCode, Map<String, Object> params) throws Exception {
        // Follows componentVers.result.datas.values inside the results. Any missing or mistyped
        // level is rethrown as a checked Exception, and empty results give an empty list.
        List resultList = new ArrayList();
        Map<String, Object> resultMap = executeRemoteRuleset(baseUrl, ruleSetCode, params);
        if (resultMap != null && resultMap.size() > 0) {
            try {
                Map<Object, Object> componentVersMap = (Map) resultMap.get("componentVers");
                Map<Object, Object> resultJsonMap = (Map) componentVersMap.get("result");
                Map<Object, Object> datasMap = (Map) resultJsonMap.get("datas");
                resultList = (List) datasMap.get("values");
            } catch (Exception e) {
                throw new Exception("执行活动集失败！" + e);
            }
        }
        return resultList;
    }

    public static List<Map<String, Object>> executeRemoteOperationVerForZip(String baseUrl, String operation, Map<String, Object> params) {
        ZipInputStream zip = null;
        try {
            Map<String, Object> token = new HashMap<String, Object>();
            // The data key is left out entirely when params is null or empty, so the token is then
            // just {}.
            if (params != null && params.size() > 0) {
                token.put("data", params);
            }
            String tokenJsonStr = JsonUtils.toJson(token);
            String paramsStr = "token=" + URLEncoder.encode(tokenJsonStr, "UTF-8");

            byte[] data = ConnectionTool.doPostRequest(baseUrl + "/" + operationUrl + "&operation=" + operation, paramsStr);
            zip = new ZipInputStream(new ByteArrayInputStream(data));
            ZipEntry entry = null;
            // Skips entries until one is named comptVerLst.dat. The loop ends either on that
            // entry, so reads return its bytes, or with null when no such entry exists.
            while ((entry = zip.getNextEntry()) != null && !"comptVerLst.dat".equals(entry.getName())) {

            }
            if (entry == null) {
                Logger.getLogger(ConnectionTool.class.getName()).warning("从vstore中获取到的文件不合法。");
                throw new RuntimeException("从vstore中获取到的文件不合法。");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(4096);
            byte[] buf = new byte[4096];
            int len = 0;
            // zip.read stops at the end of the current entry, so only that file's bytes are
            // gathered.
            while ((len = zip.read(buf)) > 0) {
                bytes.write(buf, 0, len);
            }
            return JsonUtils.fromJsonList(bytes.toString("UTF-8"));
        } catch (Exception e) {
            // Every failure, including the missing-entry case, comes out as a RuntimeException
            // carrying the cause's text.
            throw new RuntimeException("执行活动集失败！" + e);
        } finally {
            if (zip != null) {
                try {
                    zip.closeEntry();
                    zip.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * 发送POST请求，读取超时时重试一次
     *
     * @param urlStr 请求地址
     * @param params HTTP请求的参数
     * @return byte数组
     * @throws Exception
     */
    public static byte[] doPostRequest(String urlStr, String params) throws Exception {
        // The first try allows 10 s for reading and the single retry allows 30 s.
        int readTimeout = 10 * 1000;
        int retryReadTimeout = 30 * 1000;
        try {
            return doPostRequestOnce(urlStr, params, readTimeout);
        } catch (Exception e) {
            // doPostRequestOnce wraps a SocketTimeoutException as the cause of a RuntimeException,
            // so the cause is what gets checked. The retry is not caught again, so its failure
            // reaches the caller.
            if (e.getCause() instanceof SocketTimeoutException) {
                String originalUrl = urlStr;
                if (params != null && !params.isEmpty()) {
                    // The params are joined onto the URL only for the log text, and the retry
                    // still posts them in the body.
                    char joinChar = urlStr.indexOf('?') == -1 ? '?' : '&';
                    originalUrl += joinChar + params;
                }
                Logger.getLogger(ConnectionTool.class.getName())
                        .warning("远程服务器访问超时(" + (readTimeout / 1000) + "S)，重试一次(" + (retryReadTimeout / 1000) + "S)：" + originalUrl);
                return doPostRequestOnce(urlStr, params, retryReadTimeout);
            }
            throw e;
        }
    }

    private static byte[] doPostRequestOnce(String urlStr, String params, int readTimeout) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");

            conn.setConnectTimeout(10000);// 设置连接建立的超时时间
            conn.setReadTimeout(readTimeout);// 设置网络报文收发超时时间
            conn.setDoOutput(true);
            // Callers here pass URL-encoded ASCII text, so the platform default charset used by
            // getBytes does not change the bytes.
            byte[] bytes = params.getBytes();
            conn.getOutputStream().write(bytes);
            InputStream inStream = conn.getInputStream();
            byte[] result = readInputStream(inStream);
            String md5 = conn.getHeaderField("Content-MD5");
            String md5Temp = "";
            // The digest is checked only when the header is present, and then must equal
            // DigesterUtils.getMd5Digest of the body exactly. A mismatch is rethrown below,
            // wrapped in a checked Exception.
            if (md5 != null) {
                md5Temp = DigesterUtils.getMd5Digest(result);
                if (!md5.equals(md5Temp)) {
                    Logger.getLogger(ConnectionTool.class.getName())
                            .warning("获取vstore文件流不合法，Content-MD5=" + md5 + ", DigesterUtils.getMd5Digest(result)=" + md5Temp);
                    throw new RuntimeException(
                            "获取vstore文件流不合法，Content-MD5=" + md5 + ", DigesterUtils.getMd5Digest(result)=" + md5Temp);
                }
            }
            return result;
        } catch (java.net.SocketTimeoutException e) {
            String originalUrl = urlStr;
            if (params != null && !params.isEmpty()) {
                char joinChar = urlStr.indexOf('?') == -1 ? '?' : '&';
                originalUrl += joinChar + params;
            }
            throw new RuntimeException("远程服务器访问超时，url=" + originalUrl, e);
        } catch (Exception e) {
            // Any other failure, including the MD5 mismatch, is wrapped so its cause is the
            // original exception. Such failures never trigger the timeout retry.
            throw new Exception(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 从java.net中的URLConnection中读取文件的数据流
     *
     * @param inStream
     * @return byte数组
     * @throws Exception
     */
    public static byte[] readInputStream(InputStream inStream) throws Exception {
        // Reads until end of stream and also closes the given input stream, so the caller must not
        // reuse it.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // 创建一个Buffer字符串
        byte[] buffer = new byte[1024];
        // 每次读取的字符串长度，如果为-1，代表全部读取完毕
        int len = 0;
        // 使用一个输入流从buffer里把数据读取出来
        while ((len = inStream.read(buffer)) != -1) {
            // 用输出流往buffer里写入数据，中间参数代表从哪个位置开始读，len代表读取的长度
            outStream.write(buffer, 0, len);
        }
        byte[] data = outStream.toByteArray();
        // 关闭流
        outStream.close();
        inStream.close();
        return data;
    }

    /**
     * 获取业务组件的下载地址
     *
     * @param baseUrl 基础地址
     * @param fileId  业务组件编码
     * @return url
     */
    public static String getRemoteComponentFileUrl(String baseUrl, String fileId) {
        // The token is URL-encoded twice, so '{' becomes %7B and then %257B in the final query
        // string.
        String download_url = "module-operation!executeOperation?operation=FileDown";
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("isMulti", false);
        data.put("dataId", fileId);
        Map<String, Object> token = new HashMap<String, Object>();
        token.put("data", data);
        String json = JsonUtils.toJson(token);
        String url = null;
        try {
            url = URLEncoder.encode(URLEncoder.encode(json, "UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        url = baseUrl + "/" + download_url + "&token=" + url;
        return url;
    }

    /**
     * Same as the two-argument form, with owner and pwd added inside the token data.
     */
    public static String getRemoteComponentFileUrl(String baseUrl, String fileId, String owner, String pwd) {
        String download_url = "module-operation!executeOperation?operation=FileDown";
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("isMulti", false);
        data.put("dataId", fileId);
        data.put("owner", owner);
        data.put("pwd", pwd);
        Map<String, Object> token = new HashMap<String, Object>();
        token.put("data", data);
        String json = JsonUtils.toJson(token);
        String url = null;
        try {
            url = URLEncoder.encode(URLEncoder.encode(json, "UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        url = baseUrl + "/" + download_url + "&token=" + url;
        return url;
    }

    /**
     * Opens a POST with no body and a 60 s read timeout. The caller owns the returned stream and
     * must close it to disconnect, while a failure here disconnects before rethrowing.
     */
    public static InputStream openInputStream(String urlStr) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);// 设置连接建立的超时时间
            conn.setReadTimeout(60000);// 设置网络报文收发超时时间
            conn.setDoOutput(false);
            InputStream in = conn.getInputStream();
            return new InputStreamWithAutoCloseConnection(in, conn);
        } catch (SocketTimeoutException e) {
            quietClose(conn);
            throw new RuntimeException("连接服务器超时！" + e.getMessage() + ", url=" + urlStr, e);
        } catch (Exception e) {
            quietClose(conn);
            throw new RuntimeException("连接服务器失败！url=" + urlStr, e);
        }
    }

    /**
     * Ties the connection's lifetime to the stream, so closing the stream releases both.
     */
    private static class InputStreamWithAutoCloseConnection extends FilterInputStream {
        private HttpURLConnection conn;

        public InputStreamWithAutoCloseConnection(InputStream in, HttpURLConnection conn) {
            super(in);
            this.conn = conn;
        }

        @Override
        public void close() throws IOException {
            try {
                super.close();
            } finally {
                // Runs in finally, so the connection is dropped even when closing the stream
                // throws.
                quietClose(conn);
            }
        }
    }

    /**
     * Null-tolerant disconnect that swallows any exception, so cleanup never hides the error being
     * reported.
     */
    private static void quietClose(HttpURLConnection conn) {
        if (conn != null) {
            try {
                conn.disconnect();
            } catch (Exception e) {
            }
        }
    }
}
