/* Stand-in (stubs/) for the Tencent COS Android SDK, which no registry here serves: only what this project calls. */
package com.tencent.cos.xml.exception;

public class CosXmlClientException extends Exception {

    /** The storage's HTTP status when it refused a request, or NETWORK_ERROR when none could be sent. */
    public final int errorCode;
    public static final int NETWORK_ERROR = -1;

    public CosXmlClientException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
