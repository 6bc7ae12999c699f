/* Stand-in for the game's SDK server (stubs/): the account, captcha, payment and error-report hosts the SDK calls
 * (sdk.studio.example, api.example, service.example, sdk.example, sdk-hw.gamevendor.example), served over HTTPS
 * on 127.0.0.1:443 as its own JVM process. Each request's `i` parameter and each reply are encoded with the SDK's
 * own NetSec. Accounts, passwords, tokens, bound email/phone, codes and pre-charges live in memory; every answer is
 * worked out from them. A code sent by /email or /sms is written to <outbox>/<address>, where the host reads it.
 * Usage: SdkServer <keystore.p12> <password> <outbox dir> <ready file>; waits while port 443 is taken, writes the
 * ready file once it listens, and ends with the process that started it. */
package sdkserver;

import com.privirix.qcsdk.util.NetSec;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class SdkServer {
    static final long TOKEN_SECONDS = 7 * 24 * 3600;

    static final class User {
        String name, password, type, email, phone;
    }

    static final class Code {
        User user;
        String code;
    }

    static final class Token {
        User user;
        String loginType;
        long expires;
    }

    /** An error reply: {"status":false,"message":…}. */
    static final class Fail extends Exception {
        Fail(String message) {
            super(message);
        }
    }

    final SecureRandom random = new SecureRandom();
    final Path outbox;
    final Map<String, User> users = new HashMap<>();       // by account name
    final Map<String, User> socials = new HashMap<>();     // by channel + ":" + oauth_id
    final Map<String, Token> tokens = new HashMap<>();     // access tokens
    final Map<String, Code> codes = new HashMap<>();       // by "bind|" + address, or "password|" + account
    final Map<String, JSONObject> precharges = new HashMap<>();
    final Map<String, User> prechargeUsers = new HashMap<>();

    SdkServer(Path outbox) {
        this.outbox = outbox;
    }

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        Path outbox = Paths.get(args[2]);
        Files.createDirectories(outbox);
        SdkServer state = new SdkServer(outbox);

        // Another build's server may hold the port for its tests: take turns
        HttpsServer server = null;
        int waited = 0;
        while (server == null) {
            try {
                server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            } catch (BindException e) {
                if (waited++ == 0) {
                    System.out.println("SdkServer: port 443 is taken, waiting for it");
                }
                Thread.sleep(1000);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", state::handle);
        server.start();
        ProcessHandle.current().parent().ifPresent(p -> p.onExit().thenRun(() -> System.exit(0)));
        Files.write(Paths.get(args[3]), "listening\n".getBytes(StandardCharsets.UTF_8));
        System.out.println("SdkServer listening on 127.0.0.1:443, outbox " + outbox);
    }

    void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] body = null;
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String route = host + ex.getRequestURI().getPath();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            JSONObject reply;
            try {
                Map<String, String> p = params(ex);
                reply = new JSONObject().put("status", true).put("data", answer(route, p, token));
            } catch (Fail f) {
                reply = new JSONObject().put("status", false).put("message", f.getMessage());
            }
            body = NetSec.encryptNetAES256CBC(reply.toString(), NetSec.key, NetSec.iv).getBytes(StandardCharsets.UTF_8);
        } catch (NoSuchRoute e) {
            status = 404;
        } catch (Exception e) {
            e.printStackTrace();
            status = 400;
        }
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    static final class NoSuchRoute extends Exception {
    }

    /** The request's `i` (form body, or query of a GET), decoded with NetSec into key=value pairs, sent unescaped. */
    static Map<String, String> params(HttpExchange ex) throws Exception {
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (form.isEmpty() && ex.getRequestURI().getRawQuery() != null) {
            form = ex.getRequestURI().getRawQuery();
        }
        Map<String, String> p = new HashMap<>();
        for (String pair : form.split("&")) {
            if (pair.startsWith("i=")) {
                String plain = NetSec.decryptNetAES256CBC(URLDecoder.decode(pair.substring(2), "UTF-8"), NetSec.key, NetSec.iv);
                for (String kv : plain.split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) {
                        p.put(kv.substring(0, eq), kv.substring(eq + 1));
                    }
                }
            }
        }
        return p;
    }

    JSONObject answer(String route, Map<String, String> p, String token) throws Exception {
        JSONObject data = new JSONObject();
        switch (route) {
            case "sdk.studio.example/guest": {
                String name = p.get("account");
                User user = name == null ? null : users.get(name);
                if (user == null) {
                    user = new User();
                    user.name = name != null ? name : "guest" + (10000000 + random.nextInt(90000000));
                    user.password = hex(6);
                    user.type = "guest";
                    users.put(user.name, user);
                } else if (!"guest".equals(user.type)) {
                    throw new Fail("The account name is taken");
                }
                return data.put("account", user.name).put("password", user.password);
            }
            case "sdk.studio.example/register": {
                String name = need(p, "account"), password = need(p, "password");
                if (users.containsKey(name)) {
                    throw new Fail("The account name is taken");
                }
                User user = new User();
                user.name = name;
                user.password = password;
                user.type = "account";
                users.put(name, user);
                return data.put("account", name);
            }
            case "sdk.studio.example/login": {
                User user = users.get(need(p, "account"));
                if (user == null) {
                    throw new Fail("The account does not exist");
                }
                if (!user.password.equals(need(p, "password"))) {
                    throw new Fail("Wrong password");
                }
                String accessToken = issue(user, user.type);
                return data.put("access_token", accessToken).put("expires_in", TOKEN_SECONDS)
                        .put("user_info", new JSONObject().put("type", user.type).put("login_type", user.type));
            }
            case "sdk.studio.example/socialite": {
                String channel = need(p, "channel"), key = channel + ":" + need(p, "oauth_id");
                need(p, "oauth_token");
                User user = socials.get(key);
                if (user == null) {
                    user = new User();
                    user.type = channel;
                    user.email = p.get("email");
                    socials.put(key, user);
                }
                return data.put("access_token", issue(user, channel));
            }
            case "sdk.studio.example/game-token": {
                Token t = auth(token);
                return data.put("token", hex(16)).put("login_type", t.loginType);
            }
            case "sdk.studio.example/user/info": {
                User user = auth(token).user;
                return data.put("type", user.type).putOpt("name", user.name)
                        .putOpt("email", user.email).putOpt("phone", user.phone);
            }
            case "sdk.studio.example/user/bind": {
                // the guest or social login joins an existing account (registered just before, in the bind flow)
                Token t = auth(token);
                User account = users.get(need(p, "account")), old = t.user;
                if ("account".equals(old.type)) {
                    throw new Fail("Already a normal account");
                }
                if (account == null || !"account".equals(account.type)) {
                    throw new Fail("The account does not exist");
                }
                if (!account.password.equals(need(p, "password"))) {
                    throw new Fail("Wrong password");
                }
                users.remove(old.name);
                socials.replaceAll((key, user) -> user == old ? account : user);
                t.user = account;
                return data.put("access_token", issue(account, t.loginType)).put("expires_in", TOKEN_SECONDS);
            }
            case "sdk.studio.example/user/update": {
                User user = auth(token).user;
                String type = p.containsKey("email") ? "email" : "phone", address = need(p, type);
                check(user, "bind|" + address, need(p, "code"));
                if (type.equals("email")) {
                    user.email = address;
                } else {
                    user.phone = address;
                }
                return data.put(type, address);
            }
            case "api.example/email":
            case "api.example/sms": {
                String type = route.endsWith("/email") ? "email" : "phone", address, key;
                Code code = new Code();
                if ("bind".equals(need(p, "channel"))) {
                    User user = auth(token).user;
                    address = need(p, type);
                    key = "bind|" + address;
                    code.user = user;
                } else {
                    User user = code.user = users.get(need(p, "account"));
                    if (user == null) {
                        throw new Fail("The account does not exist");
                    }
                    address = type.equals("email") ? user.email : user.phone;
                    if (address == null) {
                        throw new Fail("No " + type + " is bound to this account");
                    }
                    key = "password|" + user.name;
                }
                Path file = outbox.resolve(address);
                if (!outbox.equals(file.getParent())) {
                    throw new Fail("Bad " + type);
                }
                code.code = String.valueOf(100000 + random.nextInt(900000));
                codes.put(key, code);
                Files.write(file, code.code.getBytes(StandardCharsets.UTF_8));
                return data;
            }
            case "service.example/password": {
                User user = users.get(need(p, "account"));
                if (user == null) {
                    throw new Fail("The account does not exist");
                }
                check(user, "password|" + user.name, need(p, "code"));
                user.password = need(p, "password");
                return data;
            }
            case "sdk.example/pay/precharge": {
                User user = auth(token).user;
                String id = "P" + hex(8);
                JSONObject order = new JSONObject().put("product_id", need(p, "product_id"))
                        .put("trade_no", need(p, "trade_no")).put("price", need(p, "price"))
                        .put("currency", need(p, "currency"));
                precharges.put(id, order);
                prechargeUsers.put(id, user);
                return data.put("precharge_id", id);
            }
            case "api.example/pay/notify": {
                User user = auth(token).user;
                String id = need(p, "precharge_id"), outTradeNo = need(p, "out_trade_no");
                JSONObject order = precharges.get(id);
                if (order == null || prechargeUsers.get(id) != user) {
                    throw new Fail("Unknown pre-charge");
                }
                String json = need(p, "purchase_json");
                String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                        .digest(json.getBytes(StandardCharsets.UTF_8)));
                JSONObject purchase = new JSONObject(json);
                if (!digest.equals(need(p, "purchase_sign")) || purchase.optInt("purchaseState") != 1
                        || !order.getString("product_id").equals(purchase.optString("productId"))) {
                    throw new Fail("The purchase does not verify");
                }
                if (!outTradeNo.equals(order.optString("out_trade_no", outTradeNo))) {
                    throw new Fail("The pre-charge is already paid");
                }
                order.put("out_trade_no", outTradeNo);
                return data.put("precharge_id", id).put("trade_no", order.getString("trade_no"))
                        .put("out_trade_no", outTradeNo);
            }
            case "sdk-hw.gamevendor.example/error":
                System.out.println("SdkServer error report: " + p.get("message"));
                return data;
            default:
                throw new NoSuchRoute();
        }
    }

    static String need(Map<String, String> p, String key) throws Fail {
        String value = p.get(key);
        if (value == null || value.isEmpty()) {
            throw new Fail("Missing " + key);
        }
        return value;
    }

    /** A code is good once, for the user it was sent for. */
    void check(User user, String key, String code) throws Fail {
        Code sent = codes.get(key);
        if (sent == null || sent.user != user || !sent.code.equals(code)) {
            throw new Fail("Wrong verification code");
        }
        codes.remove(key);
    }

    String issue(User user, String loginType) {
        Token t = new Token();
        t.user = user;
        t.loginType = loginType;
        t.expires = System.currentTimeMillis() + TOKEN_SECONDS * 1000;
        String accessToken = hex(24);
        tokens.put(accessToken, t);
        return accessToken;
    }

    Token auth(String accessToken) throws Fail {
        Token t = accessToken == null ? null : tokens.get(accessToken);
        if (t == null || t.expires < System.currentTimeMillis()) {
            throw new Fail("The login has expired, please log in again");
        }
        return t;
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }
}
