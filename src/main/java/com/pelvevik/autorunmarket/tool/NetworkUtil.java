/*
 * Supplies MD5 hex digests of strings, byte arrays and files, and builds sorted query strings and
 * MD5 request signatures from parameter maps. It also opens GET connections with fixed timeouts,
 * reads their bodies, and checks activity and network state. Every digest gets a fresh
 * MessageDigest from md5() and is formatted by toHex, so each result is 32 lowercase hex
 * characters. buildQuery and buildSign both pass the parameters through a TreeMap, so the caller
 * map's iteration order never affects the output. httpGet returns a configured but unconnected
 * connection; responseToString performs the request, reads it and always disconnects.
 */
package com.pelvevik.autorunmarket.tool;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * 网络请求、签名与摘要工具
 */
public class NetworkUtil {

    /**
     * Timeouts are in milliseconds: 10 s to connect and 15 s between reads.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 15 * 1000;

    /**
     * 字符串的md5，32位小写十六进制
     */
    public static String hashString(String text){
        return hashBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String hashBytes(byte[] bytes){
        MessageDigest digest = md5();
        digest.update(bytes);
        return toHex(digest);
    }

    /**
     * 文件的md5，读取失败时返回null
     */
    public static String hashFile(String path){
        MessageDigest digest = md5();
        // Reads in 64 KiB chunks, so a large file is digested without being held in memory whole.
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(path)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return toHex(digest);
        }catch (IOException e){
            // A missing file, a directory or a read error all give null instead of a hash.
            return null;
        }
    }

    private static MessageDigest md5(){
        try {
            return MessageDigest.getInstance("MD5");
        }catch (NoSuchAlgorithmException e){
            // MD5 is an algorithm every Java platform must provide, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(MessageDigest digest){
        // Signum 1 makes the digest a non-negative number, and %032x pads with leading zeros. A
        // digest whose first byte is 0x00 would otherwise print only 30 characters.
        return String.format("%032x", new BigInteger(1, digest.digest()));
    }

    /**
     * 按key排序拼接 key=value&...，charset为null时value不编码；值为null的参数不发送
     */
    public static String buildQuery(Map<String,String> params, String charset) throws IOException {
        StringBuilder query = new StringBuilder();
        // TreeMap orders keys in natural String order, so {b=2, a=1} becomes a=1&b=2.
        for (Map.Entry<String,String> entry : new TreeMap<String,String>(params).entrySet()) {
            // Null values are skipped entirely and leave neither an empty pair nor a stray &.
            if (entry.getValue() == null) {
                continue;
            }
            // The & goes before every pair but the first, so the query has no leading or trailing
            // separator.
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(entry.getKey()).append('=')
                    .append(charset == null ? entry.getValue() : URLEncoder.encode(entry.getValue(), charset));
        }
        return query.toString();
    }

    /**
     * 签名：按key排序的 key=value 以separator连接，再连接separator和key，取md5
     */
    public static String buildSign(Map<String,String> params, String key, String separator){
        StringBuilder base = new StringBuilder();
        for (Map.Entry<String,String> entry : new TreeMap<String,String>(params).entrySet()) {
            if (entry.getValue() != null) {
                // Every pair, including the last, is followed by separator. With separator & and
                // key k, {b=2, a=1} is signed as a=1&b=2&k.
                base.append(entry.getKey()).append('=').append(entry.getValue()).append(separator);
            }
        }
        return hashString(base.append(key).toString());
    }

    /**
     * Only configures the request; the network connection opens when the caller first asks for the
     * response.
     */
    public static HttpURLConnection httpGet(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        return connection;
    }

    /**
     * 状态码200时返回utf-8响应体，否则返回null
     */
    public static String responseToString(HttpURLConnection response){
        if (response == null) {
            return null;
        }
        // Non-200 codes give a null stream, which try-with-resources accepts without calling
        // close.
        try (InputStream in = response.getResponseCode() == 200 ? response.getInputStream() : null) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            // Decodes only after all bytes are collected, so UTF-8 characters split across two
            // 4096-byte reads stay intact.
            return body.toString("utf-8");
        }catch (IOException e){
            return null;
        }finally {
            // Runs for 200, non-200 and failed reads alike, so the caller must not reuse the
            // connection afterwards.
            response.disconnect();
        }
    }

    public static boolean isActivityFinishing(Activity activity){
        // Null counts as finishing, so callers can skip UI work for a missing activity with the
        // same check.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static boolean isNetworkConnected(Context context){
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as not connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
