/*
 * Tests the handler in Spring contexts built from DingTalkRobotExample, with properties given per
 * case. A local HttpServer stands in for the robot: it stores each request's raw query and body in
 * received and replies with answer. Each case then checks what reached the server and which
 * requests failed on the client side. The cases cover the default message type, keyword and sign
 * modes, and settings checks.
 */
package com.taltezo.qiankun.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.taltezo.qiankun.message.request.DingTalkRobotRequest;
import com.taobao.api.ApiException;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Runs the handler as the example registers it; an HttpServer on 127.0.0.1 plays the robot and records
 * each query and body it gets.
 */
class DingTalkRobotMessageHandlerTest
{

    /**
     * Holds one "rawQuery body" entry per request. JUnit creates a new instance for each test, so
     * the list starts empty every time.
     */
    private final List<String> received = new ArrayList<>();

    private HttpServer server;

    private String url;

    /**
     * The server returns this as its reply. Setting a non-zero errcode makes later sends fail with
     * ApiException, even though they still reach the server.
     */
    private String answer = "{\"errcode\":0}";

    @BeforeEach
    void startRobot() throws Exception
    {
        // Port 0 lets the system pick a free port, and url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            // The query is stored undecoded, so the sign test can compare the URL-encoded
            // signature exactly.
            received.add(exchange.getRequestURI().getRawQuery() + " " + new String(exchange.getRequestBody().readAllBytes()));
            // A length of 0 sends the reply chunked, so the size of answer need not be known in
            // advance.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(answer.getBytes());
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/robot/send";
    }

    @AfterEach
    void stopRobot()
    {
        server.stop(0);
    }

    @Test
    void sendsWithTheDefaultOrItsOwnMessageTypeAndIgnoresNull()
    {
        runner("ip").run(context ->
        {
            IMessageHandler handler = context.getBean(IMessageHandler.class);
            // A null request sends nothing. The three entries checked below come from the text
            // send, the first markdown send and the refused markdown send.
            handler.execute(null);
            handler.execute(text("disk full"));
            DingTalkRobotRequest markdown = new DingTalkRobotRequest();
            markdown.setMsgtype("markdown");
            markdown.setMarkdown("{\"title\":\"alert\",\"text\":\"# disk full\"}");
            handler.execute(markdown);
            // This request still reaches the server and is counted; only the reply makes execute
            // throw.
            answer = "{\"errcode\":130101}";
            assertThrows(ApiException.class, () -> handler.execute(markdown));
        });
        assertEquals(3, received.size());
        assertTrue(received.get(0).contains("\"msgtype\":\"text\"") && received.get(0).contains("disk full"));
        assertTrue(received.get(1).contains("\"msgtype\":\"markdown\""));
    }

    @Test
    void keywordModeRefusesContentWithoutTheKeywordBeforeSending()
    {
        runner("keyword", "dingtalk.robot.security.keyword=alert").run(context ->
        {
            IMessageHandler handler = context.getBean(IMessageHandler.class);
            handler.execute(text("alert: disk full"));
            // Content without the keyword is refused locally, and so is an empty request, so only
            // the first send reaches the server.
            assertThrows(IllegalArgumentException.class, () -> handler.execute(text("disk full")));
            Exception empty = assertThrows(NullPointerException.class, () -> handler.execute(new DingTalkRobotRequest()));
            assertEquals("message content can't be empty", empty.getMessage());
        });
        assertEquals(1, received.size());
    }

    @Test
    void signModeAppendsTheTimestampAndItsEncodedSignature() throws Exception
    {
        // One URL already has a query and one has none, so the handler must join timestamp with &
        // in the first case and with ? in the second.
        for (String robotUrl : new String[] {url + "?access_token=t", url})
        {
            runner("sign", "dingtalk.robot.security.sign-secret=SECtest", "dingtalk.robot.robot-url=" + robotUrl)
                .run(context -> context.getBean(IMessageHandler.class).execute(text("disk full")));
        }
        assertTrue(received.get(0).startsWith("access_token=t&timestamp=") && received.get(1).startsWith("timestamp="));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("SECtest".getBytes(), "HmacSHA256"));
        for (String query : received)
        {
            // Both substrings skip their own markers: "timestamp=" is 10 characters and "&sign="
            // is 6. The sign ends at the space that separates the query from the body.
            String timestamp = query.substring(query.indexOf("timestamp=") + 10, query.indexOf("&sign="));
            // The string to sign is timestamp, newline, secret, signed with HmacSHA256 keyed by
            // the secret. The result is Base64-encoded and then URL-encoded. doFinal resets the
            // Mac, so it can be reused across the loop.
            byte[] sign = mac.doFinal((timestamp + "\nSECtest").getBytes());
            assertEquals(URLEncoder.encode(Base64.getEncoder().encodeToString(sign), StandardCharsets.UTF_8),
                query.substring(query.indexOf("&sign=") + 6, query.indexOf(' ')));
        }
    }

    @Test
    void settingsAreValidatedBeforeTheFirstSend()
    {
        refused("ip", NullPointerException.class, "robotUrl can't be empty", "dingtalk.robot.robot-url=");
        refused("ip", IllegalArgumentException.class, "Illegal robotUrl:ftp://robot", "dingtalk.robot.robot-url=ftp://robot");
        refused("ip", IllegalArgumentException.class, "Illegal messageType:voice", "dingtalk.robot.message-type=voice");
        refused("keyword", NullPointerException.class, "keyword can't be empty");
        refused("sign", IllegalArgumentException.class, "Illegal secret:abc, it should start with SEC",
            "dingtalk.robot.security.sign-secret=abc");
        // Every bad setting is refused before any request reaches the server.
        assertTrue(received.isEmpty());
    }

    private void refused(String type, Class<? extends Exception> error, String message, String... properties)
    {
        // checkSuccessful is a static field, so a successful check in one context would carry over
        // to the next. It is reset so that each case is checked again.
        ReflectionTestUtils.setField(DingTalkRobotMessageHandler.class, "checkSuccessful", false);
        runner(type, properties).run(context -> assertEquals(message,
            assertThrows(error, () -> context.getBean(IMessageHandler.class).execute(text("alert"))).getMessage()));
    }

    private ApplicationContextRunner runner(String type, String... properties)
    {
        // These defaults come first. Properties passed in later replace the same keys; for example
        // "dingtalk.robot.robot-url=" empties the URL.
        return new ApplicationContextRunner().withUserConfiguration(DingTalkRobotExample.class)
            .withPropertyValues("dingtalk.robot.robot-url=" + url + "?access_token=t", "dingtalk.robot.message-type=text",
                "dingtalk.robot.security.type=" + type)
            .withPropertyValues(properties);
    }

    private static DingTalkRobotRequest text(String content)
    {
        DingTalkRobotRequest request = new DingTalkRobotRequest();
        // Builds a text JSON with no msgtype, so the configured default type is used.
        request.setText("{\"content\":\"" + content + "\"}");
        return request;
    }

}
