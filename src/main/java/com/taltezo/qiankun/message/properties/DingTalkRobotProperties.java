/*
 * Holds the dingtalk.robot settings that Spring Boot binds from configuration: the webhook URL, a
 * default message type and a nested Security group with the robot's security mode, keyword and
 * signing secret. The handler checks these values before its first send, as the test shows.
 */
package com.taltezo.qiankun.message.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings of the DingTalk group robot, under dingtalk.robot.
 */
@ConfigurationProperties(prefix = "dingtalk.robot")
public class DingTalkRobotProperties
{

    /**
     * The test sets this to a URL that already has ?access_token=t, and in sign mode timestamp and
     * sign are appended after that query.
     */
    private String robotUrl;

    /**
     * Used for requests that carry no msgtype of their own; an unknown value such as voice is
     * refused before anything is sent.
     */
    private String messageType;

    /**
     * Starts as an empty Security, so getSecurity() is not null when no security.* property is
     * set.
     */
    private Security security = new Security();

    public String getRobotUrl()
    {
        return robotUrl;
    }

    public void setRobotUrl(String robotUrl)
    {
        this.robotUrl = robotUrl;
    }

    public String getMessageType()
    {
        return messageType;
    }

    public void setMessageType(String messageType)
    {
        this.messageType = messageType;
    }

    public Security getSecurity()
    {
        return security;
    }

    public void setSecurity(Security security)
    {
        this.security = security;
    }

    /**
     * The robot's security mode (keyword, sign or ip) and its value.
     */
    public static class Security
    {

        private String type;

        /**
         * Needed in keyword mode, where content lacking it is refused before sending.
         */
        private String keyword;

        /**
         * In sign mode this must start with SEC, and it is also the HMAC key for the sign.
         */
        private String signSecret;

        public String getType()
        {
            return type;
        }

        public void setType(String type)
        {
            this.type = type;
        }

        public String getKeyword()
        {
            return keyword;
        }

        public void setKeyword(String keyword)
        {
            this.keyword = keyword;
        }

        public String getSignSecret()
        {
            return signSecret;
        }

        public void setSignSecret(String signSecret)
        {
            this.signSecret = signSecret;
        }

    }

}
