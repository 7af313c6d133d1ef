/*
 * Plain mutable fields that the caller fills in before launching an upload.
 */
package model;

/**
 * 上传参数
 */
public class UploadArgs {
    public String filePath;
    public String fileName;
    public boolean isScript;
    public String apkPackage;
    public String apkVersion;
}
