/*
 * Registers DingTalkRobotMessageHandler as a Spring bean and binds DingTalkRobotProperties, then
 * sends the command-line words as one text message through that handler. The test reuses this
 * class as its user configuration.
 */
package com.taltezo.qiankun.message;

import com.dingtalk.api.request.OapiRobotSendRequest;
import com.taltezo.qiankun.message.properties.DingTalkRobotProperties;
import com.taltezo.qiankun.message.request.DingTalkRobotRequest;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Example caller: registers the handler and its settings, then sends the text given as argument.
 */
@Configuration
@EnableConfigurationProperties(DingTalkRobotProperties.class)
public class DingTalkRobotExample
{

    /**
     * The bean is typed as IMessageHandler, and both main and the test look it up by that
     * interface.
     */
    @Bean
    public IMessageHandler dingTalkRobotMessageHandler()
    {
        return new DingTalkRobotMessageHandler();
    }

    public static void main(String[] args) throws Exception
    {
        // The context is closed after the single send.
        try (ConfigurableApplicationContext context = SpringApplication.run(DingTalkRobotExample.class, args))
        {
            OapiRobotSendRequest.Text text = new OapiRobotSendRequest.Text();
            // Only non-option arguments form the content: with args "disk full
            // --dingtalk.robot.message-type=text" the content is "disk full", and the option is
            // read as a property.
            text.setContent(String.join(" ", context.getBean(ApplicationArguments.class).getNonOptionArgs()));
            DingTalkRobotRequest request = new DingTalkRobotRequest();
            // No msgtype is set, so the configured dingtalk.robot.message-type applies.
            request.setText(text);
            context.getBean(IMessageHandler.class).execute(request);
        }
    }

}
