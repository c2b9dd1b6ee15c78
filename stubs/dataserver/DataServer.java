// ゲームのデータサーバーの代用品 (stand-in): 本物のサーバーはここでは使えない。
// 一つのフォルダのファイルを TDownloadFilesBeta / THttp / THttp2 の取り決めどおりに配る (POST <ServerURL>get.cgi)。
//   mode=list&os=a&com=<購入済み cid,...>   → 1行1ファイル「cid,0,group,file,size,md5」(Shift_JIS)
//   mode=get&os=a&com=<cid>,<file>&offset=<n> → そのファイルの n バイト目から
// パック <group>.<cid>.<version>.<os>.pack の cid は名前の2番目、ほかのファイルは cid 0。どちらも 200 と正確な Content-Length。
package dataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataServer {
    private final HttpServer server;
    private final File folder;
    /** 受けた要求の本文 (テストが offset などを確かめる) */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public DataServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(body);
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] answer;
        if ("list".equals(params.get("mode"))) {
            answer = list(Arrays.asList(params.getOrDefault("com", "0").split(",")));
        } else if ("get".equals(params.get("mode"))) {
            String com = params.getOrDefault("com", "");
            File file = new File(folder, com.substring(com.indexOf(',') + 1));
            if (!file.isFile() || !file.getParentFile().equals(folder)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] all = Files.readAllBytes(file.toPath());
            int offset = (int) Math.min(Long.parseLong(params.getOrDefault("offset", "0")), all.length);
            answer = Arrays.copyOfRange(all, offset, all.length);
        } else {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private byte[] list(List<String> bought) throws IOException {
        StringBuilder sb = new StringBuilder();
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        for (File file : files) {
            String[] part = file.getName().split("\\.");
            boolean pack = part.length == 5 && "pack".equals(part[4]);
            String cid = pack ? part[1] : "0";
            if (!bought.contains(cid)) {
                continue;
            }
            String group = pack ? part[0] : part[part.length - 1];
            byte[] data = Files.readAllBytes(file.toPath());
            sb.append(cid).append(",0,").append(group).append(',').append(file.getName()).append(',')
                    .append(data.length).append(',').append(md5(data)).append("\r\n");
        }
        return sb.toString().getBytes("Shift_JIS");
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
