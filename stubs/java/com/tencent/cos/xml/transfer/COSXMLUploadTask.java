/* Stand-in (stubs/) for the Tencent COS Android SDK, which no registry here serves: only what this project calls. */
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlSimpleService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Sends a file in parts over HTTP to the storage named by the system property cos.storage.url
 * (read for each request), each part PUT at its offset with the service's token. Each run first
 * asks the storage which parts it holds and sends only the others.
 */
public class COSXMLUploadTask {

    public static final String STORAGE_URL_PROPERTY = "cos.storage.url";

    private final CosXmlSimpleService service;
    private final long partSize;
    private final String objectPath;
    private final String srcPath;
    private final String uploadId;
    private final CosXmlRequest request = new CosXmlRequest();

    private volatile CosXmlProgressListener progressListener;
    private volatile CosXmlResultListener resultListener;
    private volatile TransferStateListener stateListener;
    private volatile TransferState state = TransferState.WAITING;
    private volatile boolean pauseRequested;
    private volatile HttpURLConnection connection;
    private boolean running;
    private Runnable pendingResult;

    COSXMLUploadTask(CosXmlSimpleService service, long partSize, String objectPath, String srcPath, String uploadId) {
        this.service = service;
        this.partSize = partSize;
        this.objectPath = objectPath;
        this.srcPath = srcPath;
        this.uploadId = uploadId != null ? uploadId : UUID.randomUUID().toString();
    }

    public void setCosXmlProgressListener(CosXmlProgressListener listener) {
        progressListener = listener;
    }

    /** A result that came before its listener is handed over here. */
    public void setCosXmlResultListener(CosXmlResultListener listener) {
        Runnable pending;
        synchronized (this) {
            resultListener = listener;
            pending = pendingResult;
            pendingResult = null;
        }
        if (pending != null) {
            pending.run();
        }
    }

    public void setTransferStateListener(TransferStateListener listener) {
        stateListener = listener;
    }

    public String getUploadId() {
        return uploadId;
    }

    public TransferState getTaskState() {
        return state;
    }

    /** Stops after the part being sent. */
    public void pause() {
        pauseRequested = true;
    }

    /** Goes on from the first part the storage does not hold; does nothing while running or once cancelled. */
    public synchronized void resume() {
        if (running || state == TransferState.CANCELED) {
            return;
        }
        running = true;
        pauseRequested = false;
        setState(TransferState.WAITING);
        service.run(this, this::upload);
    }

    /** Stops for good, with no result. */
    public void cancel() {
        setState(TransferState.CANCELED);
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    private void upload() {
        CosXmlClientException failure = null;
        try {
            setState(TransferState.IN_PROGRESS);
            if (!sendParts()) {
                return;
            }
        } catch (CosXmlClientException e) {
            failure = e;
        } finally {
            synchronized (this) {
                running = false;
            }
        }
        if (state == TransferState.CANCELED) {
            return;
        }
        setState(failure == null ? TransferState.COMPLETED : TransferState.FAILED);
        final CosXmlClientException error = failure;
        Runnable result = () -> {
            if (error == null) {
                resultListener.onSuccess(request, new CosXmlResult());
            } else {
                // A refusal by the storage reaches onFail as a CosXmlClientException whose
                // errorCode is the HTTP status, and the service exception is always null; the
                // Tencent SDK reports errors answered by the server through a
                // CosXmlServiceException instead.
                resultListener.onFail(request, error, null);
            }
        };
        synchronized (this) {
            if (resultListener == null) {
                pendingResult = result;
                return;
            }
        }
        result.run();
    }

    /** @return false when paused or cancelled before the last part; upload() checks a later cancel */
    private boolean sendParts() throws CosXmlClientException {
        File file = new File(srcPath);
        long total = file.length();
        // Parts are sent by byte offset, and the parts already held are learned from a GET that
        // answers a comma list; the Tencent SDK's multipart upload instead numbers parts under an
        // upload ID and finishes with a request that completes the upload.
        List<String> held = Arrays.asList(send("GET", "", null).split(","));
        long sent = 0;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            for (long offset = 0; offset < total; offset += partSize) {
                long length = Math.min(partSize, total - offset);
                sent += length;
                if (held.contains(String.valueOf(offset))) {
                    continue;
                }
                if (state == TransferState.CANCELED) {
                    return false;
                }
                if (pauseRequested) {
                    setState(TransferState.PAUSED);
                    return false;
                }
                byte[] part = new byte[(int) length];
                in.seek(offset);
                in.readFully(part);
                send("PUT", "?offset=" + offset, part);
                CosXmlProgressListener listener = progressListener;
                if (listener != null) {
                    listener.onProgress(sent, total);
                }
            }
        } catch (IOException e) {
            throw new CosXmlClientException(CosXmlClientException.NETWORK_ERROR, "can't read " + srcPath + ": " + e);
        }
        return true;
    }

    private String send(String method, String query, byte[] body) throws CosXmlClientException {
        try {
            StringBuilder url = new StringBuilder(System.getProperty(STORAGE_URL_PROPERTY, "http://localhost:8090/cos"));
            for (String segment : objectPath.split("/")) {
                url.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
            }
            HttpURLConnection current = (HttpURLConnection) new URL(url + query).openConnection();
            connection = current;
            current.setRequestMethod(method);
            current.setConnectTimeout(10 * 1000);
            current.setReadTimeout(30 * 1000);
            // Requests carry the service's token in a Token header and go to the URL in
            // cos.storage.url; the Tencent SDK signs each request with an Authorization header and
            // sends it to the bucket's COS endpoint.
            current.setRequestProperty("Token", service.token);
            if (body != null) {
                current.setDoOutput(true);
                current.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = current.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = current.getResponseCode();
            InputStream in = status == 200 ? current.getInputStream() : current.getErrorStream();
            String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status != 200) {
                throw new CosXmlClientException(status, "storage refused " + method + ": " + answer);
            }
            return answer;
        } catch (IOException e) {
            throw new CosXmlClientException(CosXmlClientException.NETWORK_ERROR, e.toString());
        }
    }

    private void setState(TransferState newState) {
        if (state == TransferState.CANCELED) {
            return;
        }
        state = newState;
        TransferStateListener listener = stateListener;
        if (listener != null) {
            listener.onStateChanged(newState);
        }
    }
}
