/*
 * Stand-in (stubs/) for the app's upload server and the COS storage, on this machine, JDK only:
 *   java stubs/java/stub/UploadServer.java [port=8090] [folder=stub-storage] [quota bytes per device=1073741824]
 * /upload/request hands out upload tasks, /cos/<bucket>/<path> stores their parts, /upload/report records results.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class UploadServer {

    /** The key that the app signs its requests with. */
    static final String SIGN_KEY = "YOUR_API_SIGN_KEY";
    static final String BUCKET = "uploads";
    static final String[] REQUIRED = {"tid", "sid", "filename", "file_md5", "file_size", "_ts", "plat"};

    public static class Task {
        public String id, device, fileName, md5, path, token, result;
        public long size;
        final Set<Long> offsets = Collections.synchronizedSet(new TreeSet<Long>());
    }

    /** Tasks by id, and every report received (its decoded parameters), in order. */
    public final Map<String, Task> tasks = new ConcurrentHashMap<>();
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final File folder;
    private final long quota;
    private final Map<String, Task> tasksByToken = new ConcurrentHashMap<>();
    private final Map<String, Long> usedBytes = new ConcurrentHashMap<>();
    private final AtomicLong taskIds = new AtomicLong(System.currentTimeMillis());
    private final HttpServer http;

    public UploadServer(int port, File folder, long quota) throws IOException {
        this.folder = folder;
        this.quota = quota;
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The stored object of a task. */
    public File object(Task task) {
        return new File(folder, BUCKET + "/" + task.path);
    }

    public static void main(String[] args) throws IOException {
        UploadServer server = new UploadServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                new File(args.length > 1 ? args[1] : "stub-storage"), args.length > 2 ? Long.parseLong(args[2]) : 1L << 30);
        System.out.println("stand-in upload server on http://localhost:" + server.port() + ", storing in " + server.folder);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String answer;
        try {
            if (path.startsWith("/cos/")) {
                // Access under /cos/ is granted by a Token header that must belong to the task
                // whose object path is exactly the one requested, whereas COS itself checks a
                // signature in the Authorization header.
                Task task = tasksByToken.get(String.valueOf(exchange.getRequestHeaders().getFirst("Token")));
                if (task == null || !path.equals("/cos/" + BUCKET + "/" + task.path)) {
                    status = 403;
                    answer = "token does not open " + path;
                } else {
                    answer = store(task, exchange);
                }
            } else {
                Map<String, String> raw = rawParams(exchange.getRequestURI().getRawQuery());
                if (!sign(raw).equals(raw.get("_sign"))) {
                    answer = json("code", "401", "msg", "签名错误");
                } else if (path.equals("/upload/request")) {
                    answer = request(raw);
                } else if (path.equals("/upload/report")) {
                    answer = report(raw);
                } else {
                    status = 404;
                    answer = "no " + path;
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = e.toString();
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status + " " + answer);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String request(Map<String, String> raw) {
        for (String name : REQUIRED) {
            if (!raw.containsKey(name)) {
                return json("code", "400", "msg", "缺少参数 " + name);
            }
        }
        Task task = new Task();
        task.device = decode(raw.get("tid"));
        task.size = Long.parseLong(raw.get("file_size"));
        if (usedBytes.getOrDefault(task.device, 0L) + task.size > quota) {
            return json("code", "2025", "msg", "云空间不足");
        }
        task.id = String.valueOf(taskIds.incrementAndGet());
        task.fileName = decode(raw.get("filename"));
        task.md5 = raw.get("file_md5");
        task.path = task.device + "/" + task.id + "/" + task.fileName;
        task.token = UUID.randomUUID().toString();
        tasks.put(task.id, task);
        tasksByToken.put(task.token, task);
        return "{\"code\":\"200\",\"data\":" + json("appid", "stub-app", "bucket", BUCKET, "token", task.token,
                "taskid", task.id, "path", task.path, "expiretime", String.valueOf(System.currentTimeMillis() / 1000 + 3600),
                "region", "local") + "}";
    }

    /** PUT ?offset=N writes a part there; GET and PUT answer the offsets held, comma-separated. */
    private String store(Task task, HttpExchange exchange) throws IOException {
        // COS keeps multipart parts by part number under an upload ID and lists them as XML; here
        // a PUT writes its bytes straight into the object file at the given byte offset, and both
        // GET and PUT answer the held offsets in ascending order joined by commas, for example
        // 0,1048576.
        if (exchange.getRequestMethod().equals("PUT")) {
            long offset = Long.parseLong(rawParams(exchange.getRequestURI().getRawQuery()).get("offset"));
            byte[] part = exchange.getRequestBody().readAllBytes();
            File object = object(task);
            object.getParentFile().mkdirs();
            try (RandomAccessFile out = new RandomAccessFile(object, "rw")) {
                out.seek(offset);
                out.write(part);
            }
            task.offsets.add(offset);
        }
        synchronized (task.offsets) {
            return task.offsets.toString().replaceAll("[\\[\\] ]", "");
        }
    }

    private String report(Map<String, String> raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, String> entry : raw.entrySet()) {
            params.put(entry.getKey(), decode(entry.getValue()));
        }
        reports.add(params);
        Task task = tasks.get(params.get("taskid"));
        if (task == null) {
            return json("code", "404", "msg", "任务不存在");
        }
        if ("1".equals(params.get("result")) && !"1".equals(task.result)) {
            File object = object(task);
            if (object.length() != task.size || !md5(Files.readAllBytes(object.toPath())).equals(task.md5)) {
                return json("code", "409", "msg", "文件不完整");
            }
            usedBytes.merge(task.device, task.size, Long::sum);
        }
        task.result = params.get("result");
        return json("code", "200");
    }

    /** The app's sign: md5 of the sorted key=value pairs as sent, joined by #, then # and the key. */
    static String sign(Map<String, String> raw) {
        StringBuilder base = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(raw).entrySet()) {
            if (!entry.getKey().equals("_sign")) {
                base.append(entry.getKey()).append('=').append(entry.getValue()).append('#');
            }
        }
        return md5(base.append(SIGN_KEY).toString().getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> rawParams(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return params;
    }

    static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String json(String... keysAndValues) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.append(i == 0 ? "\"" : ",\"").append(keysAndValues[i]).append("\":\"")
                    .append(keysAndValues[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return json.append('}').toString();
    }
}
