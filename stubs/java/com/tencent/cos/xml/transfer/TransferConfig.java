/* Stand-in (stubs/) for the Tencent COS Android SDK, which no registry here serves: only what this project calls. */
package com.tencent.cos.xml.transfer;

public class TransferConfig {

    /** Bytes sent in one part. */
    final long partSize = 1024 * 1024;

    public static class Builder {
        public TransferConfig build() {
            return new TransferConfig();
        }
    }
}
