/*
 * Base handler whose execute accepts any request and does nothing; subclasses override it.
 */
package com.taltezo.qiankun.message;

import com.taltezo.qiankun.message.request.IRequest;

public abstract class AbstractMessageHandler implements IMessageHandler
{

    @Override
    public void execute(IRequest request) throws Exception
    {

    }

}
