package com.i2c.pool.connection.hsm;

/**
 * The settings of one HSMPool. hsmFaulty is set when the HSM cannot be reached, and the poolset
 * may set it too.
 */
public class HSMConfiguration {

	public String hsmIp;
	public int hsmPort;
	public int maxPoolSize;
	public boolean hsmFaulty;
}
