package com.zalsanex.media;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.activemq.BlobMessage;
import org.springframework.jms.support.converter.SimpleMessageConverter;

/**
 * Hands a BlobMessage on as the body, which MediaStoreProcessor reads from. Every other message is
 * converted as usual.
 */
public class BlobMessageConverter extends SimpleMessageConverter {
  @Override
  public Object fromMessage(Message message) throws JMSException {
    if (message instanceof BlobMessage) {
      return message;
    }
    return super.fromMessage(message);
  }
}
