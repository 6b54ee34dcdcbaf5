/*
 * Common contract for handlers that send an IRequest and may throw.
 */
package com.taltezo.qiankun.message;

import com.taltezo.qiankun.message.request.IRequest;

public interface IMessageHandler
{

    void execute(IRequest request) throws Exception;

}
