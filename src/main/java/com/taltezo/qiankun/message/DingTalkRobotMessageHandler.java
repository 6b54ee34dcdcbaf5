/*
 * Sends a message to a DingTalk group robot through the DingTalk SDK, driven by the injected robot
 * properties. execute validates the configuration first, then fills in the default message type,
 * and then applies the configured security mode. In keyword mode the message content must contain
 * the keyword; in sign mode a signed URL replaces the plain robot URL. The request is then posted,
 * and any unsuccessful response becomes an ApiException. The static checkSuccessful flag lets the
 * configuration be validated once and then skipped for every later call on any instance.
 */
package com.taltezo.qiankun.message;

import cn.kuaidao.message.enums.DingTalkSecurityTypeEnum;

import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.DingTalkSignatureUtil;
import com.dingtalk.api.response.OapiRobotSendResponse;
import com.taltezo.qiankun.message.enums.DingTalkMessageTypeEnum;
import com.taltezo.qiankun.message.properties.DingTalkRobotProperties;
import com.taltezo.qiankun.message.request.DingTalkRobotRequest;
import com.taltezo.qiankun.message.request.IRequest;
import com.taobao.api.ApiException;
import com.taobao.api.internal.util.StringUtils;

import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 钉钉群消息处理器
 */
public class DingTalkRobotMessageHandler extends AbstractMessageHandler
{

    private static Logger logger = LoggerFactory.getLogger(DingTalkRobotMessageHandler.class);

    /**
     * Injected by the container; every method reads robot URL, message type and security settings
     * from it, so it must be set before execute runs.
     */
    @Resource
    private DingTalkRobotProperties dingTalkRobotProperties;

    /**
     * Static, so after one successful check the validation is skipped for all instances; a failed
     * check leaves it false and is retried on the next call.
     */
    private static boolean checkSuccessful = false;

    @Override
    public void execute(IRequest request) throws ApiException
    {
        // A null request is ignored without validating the configuration or sending anything.
        if (Objects.isNull(request))
        {
            return;
        }
        // 检查配置
        this.checkConfig();

        // Any IRequest that is not a DingTalkRobotRequest fails here with a ClassCastException.
        DingTalkRobotRequest dingTalkRobotRequest = (DingTalkRobotRequest) request;

        String robotUrl = dingTalkRobotProperties.getRobotUrl();

        // The default type must be filled in before checkKeyword, which picks the content field
        // from msgtype.
        if (StringUtils.isEmpty(dingTalkRobotRequest.getMsgtype()))
        {
            dingTalkRobotRequest.setMsgtype(dingTalkRobotProperties.getMessageType());
        }
        DingTalkSecurityTypeEnum securityEnum =
                DingTalkSecurityTypeEnum.getByType(dingTalkRobotProperties.getSecurity().getType());
        if (DingTalkSecurityTypeEnum.KEYWORD.equals(securityEnum))
        {
            this.checkKeyword(dingTalkRobotRequest);
        }
        // In IP mode neither branch runs, so the plain configured URL is used.
        if (DingTalkSecurityTypeEnum.SIGN.equals(securityEnum))
        {
            robotUrl = this.sign();
        }

        // 发送请求
        DingTalkClient client = new DefaultDingTalkClient(robotUrl);
        // The client posts to robotUrl, which carries the timestamp and signature query in sign
        // mode.
        OapiRobotSendResponse response = client.execute(dingTalkRobotRequest);
        if (logger.isDebugEnabled()) logger.debug(response.getBody());
        // The DingTalk error code becomes the ApiException code and errmsg becomes its message.
        if (!response.isSuccess()) throw new ApiException(String.valueOf(response.getErrcode()), response.getErrmsg());
    }

    /**
     * Appends the millisecond timestamp and its signature, joining with & when the URL already has
     * a query: base?a=1 becomes base?a=1&timestamp=T&sign=S.
     */
    private String sign()
    {
        // The same timestamp goes into both the signed string and the query, so the two match.
        Long timestamp = System.currentTimeMillis();
        String secret = dingTalkRobotProperties.getSecurity().getSignSecret();
        String canonicalString = DingTalkSignatureUtil.getCanonicalStringForIsv(timestamp, secret);
        String signature = DingTalkSignatureUtil.urlEncode(DingTalkSignatureUtil.computeSignature(secret, canonicalString), "UTF-8");

        String robotUrl = dingTalkRobotProperties.getRobotUrl();
        String queryStr = "timestamp=" + timestamp + "&sign=" + signature;
        // Only a '?' after the first character counts as an existing query.
        if (robotUrl.indexOf("?") > 0)
        {
            robotUrl = robotUrl + "&" + queryStr;
        }
        else
        {
            robotUrl = robotUrl + "?" + queryStr;
        }
        return robotUrl;
    }

    private void checkKeyword(DingTalkRobotRequest request)
    {
        String securityType = dingTalkRobotProperties.getSecurity().getType();
        // Runs the check only when the configured type equals the keyword type, ignoring case.
        if (DingTalkSecurityTypeEnum.KEYWORD.getSecurityType().equalsIgnoreCase(securityType))
        {
            DingTalkMessageTypeEnum messageTypeEnum = DingTalkMessageTypeEnum.getByType(request.getMsgtype());
            String keyword = dingTalkRobotProperties.getSecurity().getKeyword();
            String content = null;
            // Throws NullPointerException when msgtype maps to no known message type.
            switch (Objects.requireNonNull(messageTypeEnum))
            {
                case TEXT:
                    content = request.getText();
                    break;
                case LINK:
                    content = request.getLink();
                    break;
                case MARKDOWN:
                    content = request.getMarkdown();
                    break;
                case ACTION_CARD:
                    content = request.getActionCard();
                    break;
                case FEED_CARD:
                    content = request.getFeedCard();
                    break;
                default:
                    break;
            }
            // The chosen field is null when the request lacks the part for its type, for example a
            // markdown type with no markdown set.
            Objects.requireNonNull(content, "message content can't be empty");
            // A plain case-sensitive substring test. For example, keyword "alert" passes for text
            // containing "server alert".
            if (!content.contains(keyword))
            {
                throw new IllegalArgumentException(
                    "Illegal message content:" + content + ", content missing keywords:" + keyword);
            }
        }
    }

    private void checkConfig()
    {
        // Returns at once once any earlier call has passed every check below.
        if (checkSuccessful) return;
        String robotUrl = dingTalkRobotProperties.getRobotUrl();
        if (StringUtils.isEmpty(robotUrl))
        {
            throw new NullPointerException("robotUrl can't be empty");
        }
        // Any URL starting with "http" passes, which includes "https".
        if (!robotUrl.startsWith("http"))
        {
            throw new IllegalArgumentException("Illegal robotUrl:" + robotUrl);
        }
        String securityType = dingTalkRobotProperties.getSecurity().getType();
        if (StringUtils.isEmpty(securityType))
        {
            throw new NullPointerException("securityType can't be empty");
        }
        DingTalkSecurityTypeEnum securityTypeEnum = DingTalkSecurityTypeEnum.getByType(securityType);
        switch (securityTypeEnum)
        {
            case KEYWORD:
                if (StringUtils.isEmpty(dingTalkRobotProperties.getSecurity().getKeyword()))
                {
                    throw new NullPointerException("keyword can't be empty");
                }
                break;
            case SIGN:
                String secret = dingTalkRobotProperties.getSecurity().getSignSecret();
                if (StringUtils.isEmpty(secret))
                {
                    throw new NullPointerException("secret can't be empty");
                }
                // The sign secret must start with the literal prefix "SEC".
                if (!secret.startsWith("SEC"))
                {
                    throw new IllegalArgumentException("Illegal secret:" + secret + ", it should start with SEC");
                }
                break;
            // IP mode needs no extra setting.
            case IP:
                break;
            default:
                throw new IllegalArgumentException("Illegal securityType:" + securityType);
        }
        String defaultMessageType = dingTalkRobotProperties.getMessageType();
        if (StringUtils.isEmpty(defaultMessageType))
        {
            throw new NullPointerException("messageType can't be empty");
        }
        if (!DingTalkMessageTypeEnum.check(defaultMessageType))
        {
            throw new IllegalArgumentException("Illegal messageType:" + defaultMessageType);
        }
        // Set only after every check has passed.
        checkSuccessful = true;
    }

}
