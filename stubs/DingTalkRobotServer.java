// Stand-in for the DingTalk group robot (custom robot webhook), which can't be reached here.
// Start: java stubs/DingTalkRobotServer.java PORT keyword|sign|ip VALUE
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Takes robot sends on 127.0.0.1:PORT, applies the robot's security setting and prints each message.
 */
public class DingTalkRobotServer
{

    public static void main(String[] args) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        // Only the security setting is checked here. The access_token in the query is ignored,
        // whereas DingTalk refuses a send without a valid access_token.
        server.createContext("/robot/send", exchange -> answer(exchange, args[1], args[2]));
        server.start();
    }

    private static void answer(HttpExchange exchange, String type, String value) throws IOException
    {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String refusal;
        try
        {
            refusal = check(exchange, type, value, body);
        }
        catch (Exception e)
        {
            refusal = "bad request: " + e;
        }
        System.out.println(refusal == null ? "message: " + body : "refused: " + refusal);
        byte[] answer = (refusal == null ? "{\"errcode\":0,\"errmsg\":\"ok\"}"
            : "{\"errcode\":310000,\"errmsg\":\"" + refusal.replace("\"", "'") + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /**
     * Returns why the send is refused, or null when it passes.
     */
    private static String check(HttpExchange exchange, String type, String value, String body) throws Exception
    {
        if (type.equals("keyword"))
        {
            return body.contains(value) ? null : "keywords not in content";
        }
        if (type.equals("ip"))
        {
            String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
            // Only one exact address passes here, while DingTalk's IP setting also accepts several
            // addresses or ranges.
            return caller.equals(value) ? null : "ip " + caller + " not allowed";
        }
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&"))
        {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        String timestamp = query.get("timestamp");
        if (timestamp == null || !query.containsKey("sign"))
        {
            return "timestamp or sign missing";
        }
        if (Math.abs(System.currentTimeMillis() - Long.parseLong(timestamp)) > 3600_000L)
        {
            return "timestamp more than one hour from now";
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(value.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] sign = mac.doFinal((timestamp + "\n" + value).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(sign).equals(query.get("sign")) ? null : "sign not match";
    }

}
