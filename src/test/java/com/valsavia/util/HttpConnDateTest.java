/*
 * Runs the image download and the notify post against a local HTTP server on a free port.
 * /head.png serves a blank 4x4 PNG. /notify records each request's method, Cookie header and
 * URL-decoded body. The tests check that the downloaded image becomes the button's background.
 * They also check that one notify sends exactly one POST with the cookie, logs the response code
 * under tag "code", and leaves no thread running in HttpConnDate's nested classes.
 */
package com.valsavia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageButton;

import com.fenletro.media.MediaEngineTest;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HttpConnDateTest {
	HttpServer server;
	String base;
	/**
	 * Filled on server threads and read on the test thread, so both sides lock it.
	 */
	final List<String> posts = new ArrayList<String>();

	@Before
	public void serve() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		// Port 0 lets the system pick a free port, which base then reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/head.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.createContext("/notify", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			synchronized (posts) {
				posts.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Cookie")
						+ " " + URLDecoder.decode(body, "UTF-8"));
			}
			// A length of -1 sends the 200 with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void downloadedImageBecomesTheButtonBackground() throws Exception {
		ImageButton button = new ImageButton(RuntimeEnvironment.getApplication());
		HttpConnDate.DownloadImageTask task = new HttpConnDate.DownloadImageTask(button);
		task.execute(base + "/head.png");
		// get blocks until the background download returns the decoded image.
		assertNotNull(task.get());
		// Idling the main looper runs the task's completion, which sets the button's background.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(task.get(), button.getBackground());
	}

	@Test
	public void notifyIsPostedOnceWithTheCookie() throws Exception {
		HttpConnDate.setUserInfoDate(base + "/notify", "sid=42", "新消息 1");
		// The response code is logged only after the POST returns, so this waits for it.
		MediaEngineTest.waitFor(() -> !ShadowLog.getLogsForTag("code").isEmpty());
		assertEquals("200", ShadowLog.getLogsForTag("code").get(0).msg);
		synchronized (posts) {
			// Exactly one request must arrive: POST, cookie "sid=42", and the form field Notify
			// holding the message.
			assertEquals(List.of("POST sid=42 Notify=新消息 1"), posts);
		}
		// The worker thread then ends.
		MediaEngineTest.waitFor(() -> !posting());
	}

	static boolean posting() {
		// Counts a thread as still posting if any frame of its stack belongs to a class named
		// HttpConnDate$…, which includes nested and anonymous classes.
		return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().startsWith(HttpConnDate.class.getName() + "$")));
	}
}
