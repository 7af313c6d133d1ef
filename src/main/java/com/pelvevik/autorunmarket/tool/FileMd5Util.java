/*
 * Returns a file's MD5 hex string by delegating to NetworkUtil.hashFile.
 */
package com.pelvevik.autorunmarket.tool;

/**
 * 文件md5
 */
public class FileMd5Util {

    /**
     * @return 文件的md5，读取失败时返回null
     */
    public static String getFileMd5(String path){
        return NetworkUtil.hashFile(path);
    }
}
