package com.taltezo.qiankun.message.enums;

/**
 * DingTalk robot message types, by their msgtype value.
 */
public enum DingTalkMessageTypeEnum
{

    TEXT("text"),
    LINK("link"),
    MARKDOWN("markdown"),
    ACTION_CARD("actionCard"),
    FEED_CARD("feedCard");

    private final String messageType;

    DingTalkMessageTypeEnum(String messageType)
    {
        this.messageType = messageType;
    }

    /**
     * Returns the constant for the given msgtype, or null when it is unknown.
     */
    public static DingTalkMessageTypeEnum getByType(String type)
    {
        for (DingTalkMessageTypeEnum value : values())
        {
            if (value.messageType.equals(type))
            {
                return value;
            }
        }
        return null;
    }

    public static boolean check(String type)
    {
        return getByType(type) != null;
    }

}
