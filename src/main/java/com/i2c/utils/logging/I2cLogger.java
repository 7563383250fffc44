package com.i2c.utils.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The logger shared by the poolset classes, on java.util.logging.
 */
public class I2cLogger {

	public final static Logger logger = Logger.getLogger("com.i2c");

	public final static Level INFO = Level.INFO;
	public final static Level WARNING = Level.WARNING;
	public final static Level SEVERE = Level.SEVERE;
	public final static Level FINEST = Level.FINEST;
}
