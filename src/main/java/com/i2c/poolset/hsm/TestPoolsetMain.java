/*
 * Builds a poolset from file.ini, takes one connection, then prints a fixed string before
 * encryption, after it, and after decrypting it back; any exception's stack trace is printed.
 */
package com.i2c.poolset.hsm;

import com.i2c.api.hsm.HSMConnection;

public class TestPoolsetMain {

	public static void main(String[] args) {
		
		try {
			
			HSMPoolset poolset = new HSMPoolset("file.ini");
			
			// Null comes back when the poolset is fully busy or no connection could be made, and
			// the encrypt call below then throws into the catch.
			HSMConnection hsmConn = poolset.getConnection();
			
			String data = "abcdefghijklmnopqrstuvwxyz1234567890";
			
			System.out.println("Data to encrypt is: " + data);
			
			data = hsmConn.doEncrypt(data);
			
			System.out.println("Encrypted data is: " + data);
			
			data = hsmConn.doDecrypt(data);
			
			System.out.println("Decrypted data is: " + data);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
