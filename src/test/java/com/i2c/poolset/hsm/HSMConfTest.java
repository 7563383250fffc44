/*
 * Tests that HSMConf.loadConf reads a poolset properties file into its public fields, refuses
 * files it cannot use, pulls out-of-range pool sizes back into range and mails an error alert when
 * a load fails. Every test builds its file through confFile, so each case differs from a known
 * good file only in the keys it names.
 */
package com.i2c.poolset.hsm;

import static org.junit.Assert.*;

import com.i2c.utils.emailing.I2cEmailer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class HSMConfTest {

	/**
	 * Writes a good poolset file: two HSMs at 127.0.0.1 with 2 connections each. Each "key=value"
	 * given sets a key, and "key=" removes it.
	 */
	static String confFile(String... settings) throws IOException {
		Properties prop = new Properties();
		prop.load(new StringReader(String.join("\n",
				"pool_set_alias=alias", "number_of_hsm=2", "init_pool_size=1", "inc_pool_size=2",
				"max_tries_to_verify_faulty_hsm=1", "auto_reinit=0", "auto_reinit_interval=5",
				"hsm_ip_1=127.0.0.1", "hsm_port_1=1", "hsm_max_con_limit_1=2", "hsm_faulty_status_1=0",
				"hsm_ip_2=127.0.0.1", "hsm_port_2=2", "hsm_max_con_limit_2=2", "hsm_faulty_status_2=0")));
		for( String setting : settings ) {
			// The limit of 2 keeps "key=" as ["key", ""] and keeps any '=' inside a value; a plain
			// split("=") would give ["key"], and pair[1] would throw.
			String[] pair = setting.split("=", 2);
			if( pair[1].isEmpty() ) prop.remove(pair[0]); else prop.setProperty(pair[0], pair[1]);
		}
		// Each call writes a new temporary file, which is deleted when the JVM exits.
		File file = File.createTempFile("poolset", ".ini");
		file.deleteOnExit();
		try (Writer out = new FileWriter(file)) {
			prop.store(out, null);
		}
		return file.getPath();
	}

	@Test
	public void goodFileFillsConf() throws Exception {
		HSMConf conf = new HSMConf();
		assertTrue(conf.loadConf(confFile("auto_reinit=1", "hsm_faulty_status_2=1")));

		assertEquals("alias", conf.poolsetAlias);
		assertEquals(2, conf.hsmQty);
		assertEquals(1, conf.initPoolSize);
		assertEquals(2, conf.incPoolSize);
		assertEquals(4, conf.maxPoolSize);
		assertEquals(1, conf.maxRetryToMarkFaulty);
		assertTrue(conf.autoReinit);
		assertEquals(5, conf.reInitInterval);
		// The arrays start at 0, so index 1 holds the keys ending in _2.
		assertEquals("127.0.0.1", conf.hsmIp[1]);
		assertEquals(2, conf.hsmPort[1]);
		assertEquals(2, conf.hsmMaxConnLimit[1]);
		assertFalse(conf.hsmFaulty[0]);
		assertTrue(conf.hsmFaulty[1]);
	}

	@Test
	public void badFilesAreRefused() throws Exception {
		// The cases are a missing file, HSM 2 with no port, no HSMs, a total limit of 0 and a pool
		// that may never open a connection.
		assertFalse(new HSMConf().loadConf("no-such-file.ini"));
		assertFalse(new HSMConf().loadConf(confFile("hsm_port_2=")));
		assertFalse(new HSMConf().loadConf(confFile("number_of_hsm=0")));
		assertFalse(new HSMConf().loadConf(confFile("hsm_max_con_limit_1=0", "hsm_max_con_limit_2=0")));
		assertFalse(new HSMConf().loadConf(confFile("init_pool_size=0", "inc_pool_size=0")));
	}

	@Test
	public void validationAdjustsSizes() throws Exception {
		HSMConf conf = new HSMConf();
		// An init size of 9 is above the total limit of 2 + 2 = 4, so the test expects 4; one conf
		// object is reused, so each load must overwrite the last.
		assertTrue(conf.loadConf(confFile("init_pool_size=9")));
		assertEquals(4, conf.initPoolSize);

		assertTrue(conf.loadConf(confFile("inc_pool_size=-1")));
		assertEquals(0, conf.incPoolSize);

		assertTrue(conf.loadConf(confFile("init_pool_size=-1")));
		assertEquals(0, conf.initPoolSize);
	}

	@Test
	public void errorAlertIsMailed() throws Exception {
		// ServerSetupTest.SMTP has its own test port, and the properties below point I2cEmailer
		// there, with mail.from supplying the sender for setFrom().
		GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP);
		greenMail.start();
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
		System.setProperty("mail.from", "poolset@localhost");
		System.setProperty("mail.to", "admin@localhost");
		try {
			assertFalse(new HSMConf().loadConf(confFile("number_of_hsm=")));

			// Waits up to 5000 ms for the message to reach GreenMail.
			assertTrue(greenMail.waitForIncomingEmail(5000, 1));
			MimeMessage[] mails = greenMail.getReceivedMessages();
			assertEquals(1, mails.length);
			assertEquals(I2cEmailer.I2cEmailer.ERROR_SUBJECT, mails[0].getSubject());
			String body = GreenMailUtil.getBody(mails[0]);
			// The body must end with the footer carrying the poolset alias, and the body is passed
			// as the assertion message so a failure shows it.
			assertTrue(body, body.contains("Key 'number_of_hsm' is not defined.<br><br>Poolset Alias: alias"));
		} finally {
			// Cleared in finally so that later tests in the same JVM do not send mail.
			System.clearProperty("mail.smtp.host");
			System.clearProperty("mail.smtp.port");
			System.clearProperty("mail.from");
			System.clearProperty("mail.to");
			greenMail.stop();
		}
	}
}
