package cn.kuaidao.message.enums;

/**
 * Security settings of a DingTalk group robot.
 */
public enum DingTalkSecurityTypeEnum
{

    KEYWORD("keyword"),
    SIGN("sign"),
    IP("ip");

    private final String securityType;

    DingTalkSecurityTypeEnum(String securityType)
    {
        this.securityType = securityType;
    }

    public String getSecurityType()
    {
        return securityType;
    }

    /**
     * Returns the constant whose type equals the given one ignoring case, or null.
     */
    public static DingTalkSecurityTypeEnum getByType(String type)
    {
        for (DingTalkSecurityTypeEnum value : values())
        {
            if (value.securityType.equalsIgnoreCase(type))
            {
                return value;
            }
        }
        return null;
    }

}
