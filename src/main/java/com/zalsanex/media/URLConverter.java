package com.zalsanex.media;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.camel.Converter;

/**
 * Lets getHeader("resourceUrl", URL.class) read a URL sent as a String property.
 */
@Converter
public class URLConverter {
  @Converter
  public static URL toURL(String url) throws MalformedURLException {
    return new URL(url);
  }
}
