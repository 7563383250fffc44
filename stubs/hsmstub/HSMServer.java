/*
 * Stand-in for an HSM (hardware security module), a device that cannot be had here. It speaks the
 * line protocol of com.i2c.api.hsm.HSMConnection ("ENC data" or "DEC data", answered by "OK result"
 * or "ERR reason") and really encrypts with AES. Every instance uses the same key, so data
 * encrypted through one stand-in decrypts through another.
 *
 * Start: java stubs/hsmstub/HSMServer.java PORT
 */
package hsmstub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class HSMServer implements Runnable {

	private static final SecretKeySpec KEY_ = new SecretKeySpec(
			"HSM stand-in key".getBytes(StandardCharsets.UTF_8), "AES");

	private ServerSocket serverSocket_;

	private AtomicInteger accepted_ = new AtomicInteger();
	private AtomicInteger closed_ = new AtomicInteger();

	public HSMServer(int port) throws IOException {
		serverSocket_ = new ServerSocket(port);
	}

	public int getPort() {
		return serverSocket_.getLocalPort();
	}

	public int countAccepted() {
		return accepted_.get();
	}

	/**
	 * @return the accepted connections that the client has not closed yet
	 */
	public int countOpen() {
		return accepted_.get() - closed_.get();
	}

	/**
	 * Serves in a daemon thread, for tests that start the stand-in in-process.
	 */
	public HSMServer start() {
		Thread thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void run() {
		try {
			while( true ) {
				Socket socket = serverSocket_.accept();
				accepted_.incrementAndGet();
				Thread thread = new Thread(() -> serve(socket));
				thread.setDaemon(true);
				thread.start();
			}
		} catch (IOException e) {
			System.err.println("HSM stand-in stopped: " + e);
		}
	}

	private void serve(Socket socket) {
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			String request;
			while( (request = in.readLine()) != null ) {
				out.write(answer(request) + "\n");
				out.flush();
			}
		} catch (IOException e) {
			System.err.println("HSM stand-in connection closed: " + e);
		}
		closed_.incrementAndGet();
	}

	private static String answer(String request) {
		try {
			String data = request.substring(request.indexOf(' ') + 1);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			if( request.startsWith("ENC ") ) {
				cipher.init(Cipher.ENCRYPT_MODE, KEY_);
				return "OK " + Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
			} else if( request.startsWith("DEC ") ) {
				cipher.init(Cipher.DECRYPT_MODE, KEY_);
				return "OK " + new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
			}
			return "ERR unknown request";
		} catch (Exception e) {
			return "ERR " + e;
		}
	}

	public static void main(String[] args) throws IOException {
		HSMServer hsm = new HSMServer(Integer.parseInt(args[0]));
		System.out.println("HSM stand-in listening on port " + hsm.getPort());
		hsm.run();
	}
}
