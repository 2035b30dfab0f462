/*
 * REPLACEMENT for the SDK's servers: plat.<domain>/genuser.php hands out one uid per device (its
 * "data"); game.<domain>/chksdkupdate.php lists each package it holds that is newer than the
 * client's compver (vm.zip) or mainver (main.zip); /packages/<name> serves the package.
 * The spare-domain setting is domain(); the hosts file of the test JVM maps plat.localtest and
 * game.localtest to 127.0.0.1.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateServer extends LocalServer {
    private static class Pkg {
        String type;
        int version;
        boolean flag;
        byte[] content;
    }

    private final Map<String, Pkg> packages = new LinkedHashMap<>();
    private final Map<String, Integer> uids = new LinkedHashMap<>();

    /** Holds a package: name vm.zip (type comp) or main.zip (type main). */
    public synchronized void addPackage(String name, int version, boolean flag, byte[] content) {
        Pkg p = new Pkg();
        p.type = name.startsWith("vm") ? "comp" : "main";
        p.version = version;
        p.flag = flag;
        p.content = content;
        packages.put(name, p);
    }

    public String domain() {
        return "localtest:" + port();
    }

    public synchronized int uidCount() {
        return uids.size();
    }

    @Override
    protected synchronized void handle(HttpExchange exchange, Map<String, String> query) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/genuser.php")) {
            String device = query.getOrDefault("data", "");
            uids.putIfAbsent(device, uids.size() + 1);
            reply(exchange, 200, "text/xml", ("<info uid=\"" + uids.get(device) + "\"/>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/chksdkupdate.php")) {
            StringBuilder xml = new StringBuilder("<infos>");
            for (Map.Entry<String, Pkg> e : packages.entrySet()) {
                Pkg p = e.getValue();
                String client = query.get(p.type.equals("comp") ? "compver" : "mainver");
                if (client == null || p.version > Integer.parseInt(client)) {
                    xml.append("<info tp=\"").append(p.type).append("\" flag=\"").append(p.flag ? 1 : 0)
                            .append("\" source=\"http://127.0.0.1:").append(port()).append("/packages/")
                            .append(e.getKey()).append("\" vcode=\"").append(p.version).append("\" vsize=\"")
                            .append(p.content.length).append("\" vmd5=\"").append(md5(p.content)).append("\"/>");
                }
            }
            reply(exchange, 200, "text/xml", xml.append("</infos>").toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/packages/") && packages.containsKey(path.substring(10))) {
            reply(exchange, 200, "application/zip", packages.get(path.substring(10)).content);
        } else {
            reply(exchange, 404, "text/plain", new byte[0]);
        }
    }

    public static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
