/*
 * Tests HSMPoolset against two in-process HSMServer instances that are started once for the class
 * and shared, so every test builds its own poolset on them. Sizes come from HSMConfTest.confFile's
 * defaults: init 1, increment 2 and a limit of 2 per HSM, so a total of 4. The tests cover
 * encryption round trips, growth across HSMs, release, marking an HSM faulty and bringing it back
 * by hand, from a file or automatically, and the statistics output.
 */
package com.i2c.poolset.hsm;

import static org.junit.Assert.*;

import com.i2c.api.hsm.HSMConnection;

import hsmstub.HSMServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class HSMPoolsetTest {

	private static HSMServer hsm1_;
	private static HSMServer hsm2_;

	@BeforeClass
	public static void startHSMs() throws IOException {
		// Port 0 lets the OS pick a free port, which getPort reads back.
		hsm1_ = new HSMServer(0).start();
		hsm2_ = new HSMServer(0).start();
	}

	/**
	 * A poolset file on the two stand-ins: init 1, inc 2, 2 connections an HSM, unless settings say
	 * otherwise.
	 */
	private static String confFile(String... settings) throws IOException {
		// The port settings come first because confFile applies settings in order, so a later
		// "hsm_port_1=" in the settings replaces them.
		List<String> all = new ArrayList<String>(List.of("hsm_port_1=" + hsm1_.getPort(), "hsm_port_2=" + hsm2_.getPort()));
		all.addAll(List.of(settings));
		return HSMConfTest.confFile(all.toArray(new String[0]));
	}

	private static HSMPoolset poolset(String... settings) throws Exception {
		return new HSMPoolset(confFile(settings));
	}

	/**
	 * Once the try block closes the socket, nothing listens on the returned port.
	 */
	private static int refusingPort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void assertCounts(HSMPoolset poolset, int available, int free, int busy) {
		assertEquals("available", available, poolset.countAvailable());
		assertEquals("free", free, poolset.countFree());
		assertEquals("busy", busy, poolset.countBusy());
	}

	@Test
	public void connectionEncryptsAndDecrypts() throws Exception {
		HSMConnection hsmConn = poolset().getConnection();
		String data = "abcdefghijklmnopqrstuvwxyz1234567890";

		String encrypted = hsmConn.doEncrypt(data);
		assertNotEquals(data, encrypted);
		assertEquals(data, hsmConn.doDecrypt(encrypted));
		// "not encrypted" is not Base64 ciphertext, so the server answers ERR and the call throws.
		assertThrows(IOException.class, () -> hsmConn.doDecrypt("not encrypted"));
	}

	@Test
	public void poolsetGrowsAcrossHSMsUpToItsMaximum() throws Exception {
		HSMPoolset poolset = poolset();
		// After construction, the init size of 1 gives one free connection on HSM 1, leaving 4 - 1
		// = 3 to open.
		assertCounts(poolset, 3, 1, 0);
		assertNotNull(poolset.getConnection());
		// HSM 1 has room for one more, HSM 2 makes the other of the increment
		assertNotNull(poolset.getConnection());
		// Now HSM 1 holds 2 busy connections and HSM 2 holds 1 free one, so 4 - 1 - 2 = 1 is left.
		assertCounts(poolset, 1, 1, 2);
		assertEquals(1, poolset.getHSMPool()[1].countFree());
		assertNotNull(poolset.getConnection());
		assertNotNull(poolset.getConnection());
		assertCounts(poolset, 0, 0, 4);
		assertNull(poolset.getConnection());

		// With an increment of 0, the poolset does not grow after the first connection is taken,
		// so available stays at 3.
		poolset = poolset("inc_pool_size=0");
		assertNotNull(poolset.getConnection());
		assertNull(poolset.getConnection());
		assertCounts(poolset, 3, 0, 1);
	}

	@Test
	public void releasedConnectionIsFreeAgain() throws Exception {
		HSMPoolset poolset = poolset();
		HSMConnection hsmConn = poolset.getConnection();

		assertTrue(poolset.releaseConnection(hsmConn));
		assertCounts(poolset, 3, 1, 0);
		assertSame(hsmConn, poolset.getConnection());
		// A connection the poolset never handed out is refused.
		assertFalse(poolset.releaseConnection(new HSMConnection("127.0.0.1", hsm1_.getPort())));
	}

	@Test
	public void markedFaultyHSMIsWithdrawnAndComesBack() throws Exception {
		HSMPoolset poolset = poolset();
		HSMConnection hsmConn = poolset.getConnection();
		// HSM 1 has room for this one too, HSM 2 makes the other of the increment
		HSMConnection otherConn = poolset.getConnection();

		// Both connections belong to HSM 1, so marking it faulty withdraws otherConn as well, and
		// the second call finds nothing to mark.
		assertTrue(poolset.markHSMFaulty(hsmConn));
		assertTrue(poolset.getHSMPool()[0].getHSMConfiguration().hsmFaulty);
		assertFalse(poolset.markHSMFaulty(otherConn));
		// Available is 1, HSM 2's limit of 2 minus its 1 free connection, so the faulty HSM's
		// limit no longer counts.
		assertCounts(poolset, 1, 1, 0);
		assertThrows(IOException.class, () -> hsmConn.doEncrypt("data"));
		assertFalse(poolset.markHSMFaulty(new HSMConnection("127.0.0.1", hsm2_.getPort())));

		// Index 0 is HSM 1; the call asks for one new connection.
		assertTrue(poolset.reInitialize(0, 1));
		assertFalse(poolset.getHSMPool()[0].getHSMConfiguration().hsmFaulty);
		assertEquals(1, poolset.getHSMPool()[0].countFree());
	}

	@Test
	public void unreachableOrFaultyHSMIsLeftOut() throws Exception {
		// With max_tries_to_verify_faulty_hsm=1, a single refused connect marks HSM 1 faulty, and
		// HSM 2 opens the init connection instead.
		HSMPoolset poolset = poolset("hsm_port_1=" + refusingPort());
		assertTrue(poolset.getHSMPool()[0].getHSMConfiguration().hsmFaulty);
		assertEquals(1, poolset.getHSMPool()[1].countFree());

		poolset = poolset("hsm_faulty_status_1=1");
		assertEquals(0, poolset.getHSMPool()[0].countFree());
		assertEquals(1, poolset.getHSMPool()[1].countFree());

		// The test expects construction to fail when no HSM can be reached.
		assertThrows(Exception.class, () -> poolset("hsm_port_1=" + refusingPort(), "hsm_port_2=" + refusingPort()));
	}

	@Test(timeout = 10000)
	public void reInitializeFromFilePutsNewSizesInForce() throws Exception {
		// A server of its own keeps the accepted and open counts for this test only, and both HSMs
		// use it.
		HSMServer hsm = new HSMServer(0).start();
		String port = String.valueOf(hsm.getPort());
		HSMPoolset poolset = poolset("hsm_port_1=" + port, "hsm_port_2=" + port);
		poolset.getConnection();

		assertTrue(poolset.reInitialize(confFile("hsm_port_1=" + port, "hsm_port_2=" + port,
				"init_pool_size=3", "hsm_max_con_limit_1=3", "hsm_max_con_limit_2=3")));
		// With the new init size of 3, the new total of 3 + 3 = 6 leaves 6 - 3 = 3 to open.
		assertCounts(poolset, 3, 3, 0);
		// 1 old, 3 of the poolset that tried the file and 3 new were opened: only the new stay open
		while( hsm.countAccepted() < 7 || hsm.countOpen() > 3 ) {
			Thread.sleep(100);
		}
		// Six connections fit the new total limit, and a seventh is refused.
		for( int i = 0; i < 6; i++ ) {
			assertNotNull(poolset.getConnection());
		}
		assertNull(poolset.getConnection());
	}

	@Test(timeout = 120000)
	public void autoReInitBringsFaultyHSMBack() throws Exception {
		// With an interval of 1, the test polls until the background re-initialization clears the
		// faulty flag, bounded by the timeout.
		HSMPoolset poolset = poolset("auto_reinit=1", "auto_reinit_interval=1");
		poolset.markHSMFaulty(poolset.getConnection());

		while( poolset.getHSMPool()[0].getHSMConfiguration().hsmFaulty ) {
			Thread.sleep(1000);
		}
		assertEquals(1, poolset.getHSMPool()[0].countFree());
	}

	@Test
	public void statisticsShowTheFourCounts() throws Exception {
		HSMPoolset poolset = poolset();
		poolset.getConnection();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Output is captured and standard out is restored in finally.
		System.setOut(new PrintStream(out, true));
		try {
			poolset.printStatistics();
		} finally {
			System.setOut(stdout);
		}
		String statistics = out.toString();
		// One connection was taken, so the initial connection is busy and none is free.
		assertTrue(statistics, statistics.contains("Maximum: 4\nAvailable: 3\nFree: 0\nBusy: 1\n"));
	}
}
