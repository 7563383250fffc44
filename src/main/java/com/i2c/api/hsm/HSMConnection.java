package com.i2c.api.hsm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One TCP connection to one HSM. A request is one line, "ENC data" or "DEC data"; the HSM
 * answers with one line, "OK result" or "ERR reason".
 */
public class HSMConnection {

	private Socket socket_;
	private BufferedReader in_;
	private Writer out_;

	public HSMConnection(String ip, int port) throws IOException {
		socket_ = new Socket(ip, port);
		in_ = new BufferedReader(new InputStreamReader(socket_.getInputStream(), StandardCharsets.UTF_8));
		out_ = new OutputStreamWriter(socket_.getOutputStream(), StandardCharsets.UTF_8);
	}

	public String doEncrypt(String data) throws IOException {
		return send("ENC", data);
	}

	public String doDecrypt(String data) throws IOException {
		return send("DEC", data);
	}

	private synchronized String send(String command, String data) throws IOException {
		out_.write(command + " " + data + "\n");
		out_.flush();

		String reply = in_.readLine();
		if( reply == null ) {
			throw new IOException("HSM closed the connection.");
		} else if( !reply.startsWith("OK ") ) {
			throw new IOException("HSM answered: " + reply);
		}
		return reply.substring(3);
	}

	public void close() throws IOException {
		socket_.close();
	}
}
