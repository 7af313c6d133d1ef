/*
 * Constructs a new COS simple service from the context, app id, region and token on every call;
 * nothing is cached or shared.
 */
package cos;

import android.content.Context;

import com.tencent.cos.xml.CosXmlSimpleService;

/**
 * 创建cos服务
 */
public class CosClientFactory {

    /**
     * @param token 上传凭证，随每个存储请求发送
     */
    public static CosXmlSimpleService createCosService(Context context, String appId, String region, String token){
        return new CosXmlSimpleService(context, appId, region, token);
    }
}
