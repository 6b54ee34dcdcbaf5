/*
 * Marker type for requests that message handlers accept.
 */
package com.taltezo.qiankun.message.request;

public interface IRequest
{
}
