package com.i2c.pool.connection.hsm;

import com.i2c.api.hsm.HSMConnection;
import com.i2c.utils.logging.I2cLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A pool of connections to one HSM. A connection is free once opened, busy while handed out, and
 * never more than the maximum size are open at once.
 */
public class HSMPool {

	private String alias_;
	private int maxRetryToMarkFaulty_;
	private HSMConfiguration hsmConfiguration_ = new HSMConfiguration();

	private List<HSMConnection> freeConn_ = new ArrayList<HSMConnection>();
	private List<HSMConnection> busyConn_ = new ArrayList<HSMConnection>();

	/**
	 * logFilePath, autoReinit and reInitInterval are not used here: logging goes through I2cLogger,
	 * and the poolset's ReInitMntrThread re-initializes faulty HSMs.
	 */
	public HSMPool(String logFilePath, String alias, String ip, int port, int maxSize,
			int maxRetryToMarkFaulty, boolean autoReinit, int reInitInterval, boolean faulty) {
		alias_ = alias;
		maxRetryToMarkFaulty_ = maxRetryToMarkFaulty;
		hsmConfiguration_.hsmIp = ip;
		hsmConfiguration_.hsmPort = port;
		hsmConfiguration_.maxPoolSize = maxSize;
		hsmConfiguration_.hsmFaulty = faulty;
	}

	public HSMConfiguration getHSMConfiguration() {
		return hsmConfiguration_;
	}

	public synchronized int countFree() {
		return freeConn_.size();
	}

	public synchronized int countBusy() {
		return busyConn_.size();
	}

	/**
	 * @return the number of connections that may still be opened
	 */
	public synchronized int countAvailable() {
		return hsmConfiguration_.maxPoolSize - freeConn_.size() - busyConn_.size();
	}

	/**
	 * Opens up to size new free connections, never past the maximum size. A connection that fails
	 * maxRetryToMarkFaulty tries in a row marks the HSM faulty and stops the generation.
	 *
	 * @return the number of connections opened
	 */
	public synchronized int generateConnection(int size) {
		int done = 0;
		int tries = 0;

		while( done < size && countAvailable() > 0 ) {
			try {
				freeConn_.add(new HSMConnection(hsmConfiguration_.hsmIp, hsmConfiguration_.hsmPort));
				done++;
				tries = 0;
			} catch (IOException e) {
				tries++;
				I2cLogger.logger.log(I2cLogger.WARNING, "HSM pool '" + alias_ + "' failed to connect " +
						"(try " + tries + "): " + e);

				if( tries >= maxRetryToMarkFaulty_ ) {
					I2cLogger.logger.log(I2cLogger.SEVERE, "HSM pool '" + alias_ + "' is marked faulty.");
					hsmConfiguration_.hsmFaulty = true;
					break;
				}
			}
		}
		return done;
	}

	/**
	 * @return a free connection, now busy, or null when none is free
	 */
	public synchronized HSMConnection getConnection() {
		if( freeConn_.isEmpty() ) {
			return null;
		}
		HSMConnection hsmConn = freeConn_.remove(0);
		busyConn_.add(hsmConn);
		return hsmConn;
	}

	/**
	 * @return TRUE, if the connection was busy in this pool and is free again
	 */
	public synchronized boolean releaseConnection(HSMConnection hsmConn) {
		if( !busyConn_.remove(hsmConn) ) {
			return false;
		}
		freeConn_.add(hsmConn);
		return true;
	}

	/**
	 * Closes every free and busy connection, so the pool is empty again.
	 */
	public synchronized void releaseAllConnection() {
		freeConn_.addAll(busyConn_);
		for( HSMConnection hsmConn : freeConn_ ) {
			try {
				hsmConn.close();
			} catch (IOException e) {
				I2cLogger.logger.log(I2cLogger.WARNING, "HSM pool '" + alias_ + "' failed to close a connection: " + e);
			}
		}
		freeConn_.clear();
		busyConn_.clear();
	}

	/**
	 * Opens up to size connections. When any opened, the HSM is no longer faulty.
	 *
	 * @return the number of connections opened
	 */
	public synchronized int reInitialize(int size) {
		int done = generateConnection(size);
		if( done > 0 ) {
			hsmConfiguration_.hsmFaulty = false;
		}
		return done;
	}
}
