/*
 * DingTalk SDK robot send request, typed as IRequest for the handlers.
 */
package com.taltezo.qiankun.message.request;

import com.dingtalk.api.request.OapiRobotSendRequest;

public class DingTalkRobotRequest extends OapiRobotSendRequest implements IRequest
{

}
