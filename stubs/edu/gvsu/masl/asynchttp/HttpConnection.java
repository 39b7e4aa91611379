// Replacement for the asynchttp library's HttpConnection: downloads a URL into a file on its own thread.
package edu.gvsu.masl.asynchttp;

import android.os.Handler;
import android.os.Message;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class HttpConnection {
	private final Handler handler;

	public HttpConnection(Handler handler) { this.handler = handler; }

	public void file(String url, String path) {
		new Thread(() -> {
			try (InputStream in = new URL(url).openConnection().getInputStream()) {
				Files.copy(in, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
				handler.sendEmptyMessage(2);
			} catch (Exception e) {
				handler.sendMessage(Message.obtain(handler, 1, e));
			}
		}, "HttpConnection").start();
	}
}
