/*
 * Holds the storage location and credential fields of one upload task as plain public strings.
 */
package cos;

/**
 * 上传申请返回的上传信息
 */
public class UploadInfo {
    public String appId;
    public String bucket;
    public String token;
    public String taskId;
    public String path;
    public String expireTime;
    public String region;
}
