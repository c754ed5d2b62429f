package com.zalsanex;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.ConsumerTemplate;
import org.apache.camel.Exchange;
import org.apache.camel.ProducerTemplate;
import org.junit.BeforeClass;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the camel-context once, on an in-VM broker and a temp store directory, and sends to its
 * queues.
 */
public abstract class ContextTestSupport {
	protected static final String OML = "xmlns:oml='http://objectml.org/ns/200905/ObjectML'";
	protected static ClassPathXmlApplicationContext spring;
	protected static ProducerTemplate template;
	protected static ConsumerTemplate consumer;
	protected static File store;

	@BeforeClass
	public static void startContext() throws Exception {
		if (spring != null) {
			return;
		}
		store = Files.createTempDirectory("store").toFile();
		System.setProperty("broker.url", "vm://test?broker.persistent=false&broker.useJmx=false");
		System.setProperty("store.directory", store.getPath());
		System.setProperty("blob.upload.url", new File(store, "blobs").toURI().toString());
		spring = new ClassPathXmlApplicationContext("META-INF/spring/camel-context.xml");
		CamelContext camel = spring.getBean(CamelContext.class);
		template = camel.createProducerTemplate();
		consumer = camel.createConsumerTemplate();
	}

	/**
	 * Sends body to the queue as a request and returns the reply; headers are name, value pairs.
	 */
	protected static Exchange request(String queue, Object body, Object... headers) {
		return call("activemq:queue:" + queue, body, headers);
	}

	/**
	 * Sends body as a request to the endpoint; a failed job leaves its exception on the exchange.
	 */
	protected static Exchange call(String uri, Object body, Object... headers) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < headers.length; i += 2) {
			map.put((String) headers[i], headers[i + 1]);
		}
		return template.request(uri, exchange -> {
			exchange.getIn().setBody(body);
			exchange.getIn().setHeaders(map);
		});
	}

	protected static String requestText(String queue, Object body, Object... headers) {
		return request(queue, body, headers).getOut().getBody(String.class);
	}

	protected static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
