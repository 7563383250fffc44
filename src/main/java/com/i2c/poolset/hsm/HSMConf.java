package com.i2c.poolset.hsm;

import com.i2c.utils.emailing.I2cEmailer;
import com.i2c.utils.logging.I2cLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 
 * A class to load, store and validate the configuration file of an HSM Poolset.
 * The file is given to loadConf, which loads and validates it.
 * By getting this object using the public variables one can get the conf details
 * 
 *
 */
public class HSMConf {

	//	Settings file local path
	private String confPath_;
	
	
//	Key constants
	public final static String POOL_SET_ALIAS = "pool_set_alias";
	public final static String NUM_OF_HSM = "number_of_hsm";
	public final static String INIT_POOL_SIZE = "init_pool_size";
	public final static String INC_POOL_SIZE = "inc_pool_size";
	public final static String MAX_RETRIES_TO_MARK_FAULTY = "max_tries_to_verify_faulty_hsm";
	
	public final static String AUTO_REINIT_POOL_SET = "auto_reinit";
	public final static String REINIT_INTERVAL = "auto_reinit_interval";

	/**
	 * The per-HSM keys are prefixes. The HSM number, starting at 1, is appended to each, for
	 * example hsm_ip_1 or hsm_port_2.
	 */
	public final static String HSM_IP = "hsm_ip_";
	public final static String HSM_PORT = "hsm_port_";
	public final static String HSM_MAX_CONN_LIMIT = "hsm_max_con_limit_";
	public final static String HSM_FAULTY_STATUS = "hsm_faulty_status_";
	
	/**
	 * These public fields are filled by parseConf and may be adjusted by validateConf. Read them
	 * only after loadConf has returned true.
	 */
	public String poolsetAlias = "";
	public int hsmQty = 0;
	public int initPoolSize = 0;
	public int incPoolSize = 0;
	public int maxPoolSize = 0;
	public int maxRetryToMarkFaulty = 0;
	public boolean autoReinit = false;
	/**
	 * parseConf overwrites this default. The key is required there, and values of zero or below
	 * are rejected.
	 */
	public int reInitInterval = 5;
	public String[] hsmIp;
	public int[] hsmPort;
	public int[] hsmMaxConnLimit;
	public boolean[] hsmFaulty;
	
//	Log message contents
	private final String ERROR = "ERROR: ";
	private final String WARNING = "WARNING: ";
	
	//	-------------------- Methods --------------------
	/**
	 * @return the confPath_
	 */
	public String getConfPath() {
		return confPath_;
	}

	/**
	 * Loads the poolset configuration file and does quick parse. It does validate the provided information.
	 * 
	 * @param confPath poolset configuration file path to load
	 * @return TRUE, if configuration file has been loaded successfully
	 * @throws java.io.FileNotFoundException Configuration file does not exist
	 * @throws java.io.IOException Unable to load configuration file
	 */
	public boolean loadConf(String confPath) throws FileNotFoundException, IOException {
		
		// Returns false when the file is missing, a required key is missing, or validation fails.
		// A non-numeric number value makes Integer.parseInt throw NumberFormatException out of
		// this method.
		boolean loaded = false;
		File confFile = new File(confPath);
		
//		<1> Make sure that file exists
		if( confFile.isFile() && confFile.exists() ) {
			
			InputStream is = new FileInputStream(confPath);
			Properties prop = new Properties();
			try {
				prop.load(is);
			} finally {
				// The file is closed once read, even when it cannot be read.
				is.close();
			}
			
			// The path is recorded before parsing, so it is kept even when parsing or validation
			// fails.
			confPath_ = confPath;

//			<2> Parse top level details
			loaded = parseConf(prop);
			
//			<3> Parsed successfully, now validate it
			if( loaded ) {
				// Validation must follow a successful parse, because computeMaxPoolSize reads the
				// hsmMaxConnLimit array allocated by parseConf.
				loaded = validateConf();
			}
			
		} else {
			String msg = "Configuration file '" + confFile.getAbsolutePath() + "' does not exist.";
			I2cLogger.logger.log(I2cLogger.INFO, msg);
			I2cEmailer.I2cEmailer.sendEmail(I2cEmailer.I2cEmailer.ERROR_SUBJECT, msg);
		}
		
		return loaded;
	}
	
	/**
	 * Parser method.
	 * 
	 * @param prop Configuration file
	 * @return TRUE, if parsed sucessfully
	 */
	private boolean parseConf(Properties prop) {

		// Parsing stops at the first missing required key. Fields read before that point keep
		// their new values.
		String temp_value = "";
		
//		<A> Poolset Alias
		poolsetAlias = prop.getProperty(POOL_SET_ALIAS);
		if( poolsetAlias == null ) {
			I2cEmailer.I2cEmailer.sendEmail(I2cEmailer.I2cEmailer.WARNING_SUBJECT, getMessage(POOL_SET_ALIAS, WARNING));
		}
		// The footer is appended to on every load, so repeated loads add repeated alias lines. A
		// missing alias only warns, and the footer then shows "null".
		I2cEmailer.emailFooter += "<br><br>Poolset Alias: " + poolsetAlias;
		
		
//		<B> Number of HSM
		temp_value = prop.getProperty(NUM_OF_HSM);
		if( temp_value == null ) {
			I2cEmailer.I2cEmailer.sendEmail(I2cEmailer.I2cEmailer.ERROR_SUBJECT, getMessage(NUM_OF_HSM, ERROR));
			return false;
		} else {
			// The value is parsed as given, so text or surrounding spaces throw
			// NumberFormatException instead of returning false.
			hsmQty = Integer.parseInt(temp_value);
			
			if( hsmQty <= 0 ) {
				I2cEmailer.I2cEmailer.sendEmail(I2cEmailer.I2cEmailer.ERROR_SUBJECT, NUM_OF_HSM + " is set either as zero or -ve.");
				return false;
			}
		}
		
		
//		<C> Initial pool size
		temp_value = prop.getProperty(INIT_POOL_SIZE);
		if( temp_value == null ) {
			I2cEmailer.I2cEmailer.sendEmail(I2cEmailer.I2cEmailer.ERROR_SUBJECT, getMessage(INIT_POOL_SIZE, ERROR));
			return false;
		} else {
			initPoolSize = Integer.parseInt(temp_value);
		}
		
		
//		<D> Incremental pool size
		temp_value = prop.getProperty(INC_POOL_SIZE);
		if( temp_value == null ) {
			I2cEmailer.I2cEmailer.sendEmail(I2cEmailer.I2cEmailer.ERROR_SUBJECT, getMessage(INC_POOL_SIZE, ERROR));
			return false;
		} else {
			incPoolSize = Integer.parseInt(temp_value);
		}
		
		
//		<E> Max retires to mark an HSM faulty
		temp_value = prop.getProperty(MAX_RETRIES_TO_MARK_FAULTY);
		if( temp_value == null ) {
			I2cEmailer.I2cEmailer.sendEmail(I2cEmailer.I2cEmailer.ERROR_SUBJECT, getMessage(MAX_RETRIES_TO_MARK_FAULTY, ERROR));
			return false;
		} else {
			maxRetryToMarkFaulty = Integer.parseInt(temp_value);
		}
		
		
//		<F> Auto Re-initialization
		temp_value = prop.getProperty(AUTO_REINIT_POOL_SET);
		if( temp_value == null ) {
			I2cEmailer.I2cEmailer.sendEmail(I2cEmailer.I2cEmailer.ERROR_SUBJECT, getMessage(AUTO_REINIT_POOL_SET, ERROR));
			return false;
		} else {
			// Any trimmed value other than "0" enables auto re-initialization.
			autoReinit = !temp_value.trim().equals("0");
		}
		
//		<G> Auto re-initialization Interval
		temp_value = prop.getProperty(REINIT_INTERVAL);
		if( temp_value == null ) {
			I2cEmailer.I2cEmailer.sendEmail(I2cEmailer.I2cEmailer.ERROR_SUBJECT, getMessage(REINIT_INTERVAL, ERROR));
			return false;
		} else {
			reInitInterval = Integer.parseInt(temp_value);

			if( reInitInterval <= 0 ) {
				I2cEmailer.I2cEmailer.sendEmail(I2cEmailer.I2cEmailer.ERROR_SUBJECT, REINIT_INTERVAL + " is set either as zero or -ve.");
				return false;
			}
			
		}

		
//		<H> HSM level details<BR>
//		- Intialize hsm arrays<BR>
		hsmIp = new String[hsmQty];
		hsmPort = new int[hsmQty];
		hsmMaxConnLimit = new int[hsmQty];
		hsmFaulty = new boolean[hsmQty];
		for(int i=0; i<hsmQty; i++) {
//			IP
			hsmIp[i] = prop.getProperty(HSM_IP + (i+1));
			if( hsmIp[i] == null ) {
				I2cEmailer.I2cEmailer.sendEmail(I2cEmailer.I2cEmailer.ERROR_SUBJECT, getMessage(HSM_IP + (i+1), ERROR));
				return false;
			}
			
//			PORT
			temp_value = prop.getProperty(HSM_PORT + (i+1));
			if( temp_value == null ) {
				I2cEmailer.I2cEmailer.sendEmail(I2cEmailer.I2cEmailer.ERROR_SUBJECT, getMessage(HSM_PORT + (i+1), ERROR));
				return false;
			} else {
				hsmPort[i] = Integer.parseInt(temp_value);
				
				if( hsmPort[i] < 0 ) {
					I2cEmailer.I2cEmailer.sendEmail(I2cEmailer.I2cEmailer.ERROR_SUBJECT, HSM_PORT+(i+1)+" is set as negative");
					return false;
				}
				
			}
			
//			MAX CONNECTION LIMIT SUPPORTED
			temp_value = prop.getProperty(HSM_MAX_CONN_LIMIT + (i+1));
			if( temp_value == null ) {
				I2cEmailer.I2cEmailer.sendEmail(I2cEmailer.I2cEmailer.ERROR_SUBJECT, getMessage(HSM_MAX_CONN_LIMIT + (i+1), ERROR));
				return false;
			} else {
				hsmMaxConnLimit[i] = Integer.parseInt(temp_value);
				
				if( hsmMaxConnLimit[i] < 0 ) {
					I2cEmailer.I2cEmailer.sendEmail(I2cEmailer.I2cEmailer.ERROR_SUBJECT, HSM_MAX_CONN_LIMIT+(i+1)+" is set as zero or negative.");
					return false;
				}
			}
			
//			FAULTY STATUS
			temp_value = prop.getProperty(HSM_FAULTY_STATUS + (i+1));
			// A missing faulty status does not stop parsing. An error email is sent and the HSM is
			// treated as not faulty.
			if( temp_value == null ) {
				I2cEmailer.I2cEmailer.sendEmail(I2cEmailer.I2cEmailer.ERROR_SUBJECT, getMessage(HSM_FAULTY_STATUS + (i+1), ERROR));
				hsmFaulty[i] = false;
			} else {
				// As for auto_reinit, "0" after trimming means in service. Any other value marks the
				// HSM faulty.
				hsmFaulty[i] = !temp_value.trim().equals("0");
			}
			
		}
		
		return true;
	}
	
	/**
	 * @return TRUE, if the configuration is OK
	 */
	private boolean validateConf() {
		
		// Only the first matching branch runs. For example, with init 50, max 20 and inc -3, init
		// is clamped to 20 and inc is left at -3.
		String message = "";
		
//		<A> Check Pool size
		computeMaxPoolSize();
		// Each limit is at least 0, so the sum is 0 only when every HSM has a limit of 0.
		if( maxPoolSize <= 0 ) {
			message = "Maximum pool size is zero so pool cannot be used.";
			I2cLogger.logger.log(I2cLogger.SEVERE, message);
			I2cEmailer.I2cEmailer.sendEmail(I2cEmailer.I2cEmailer.ERROR_SUBJECT, message);
			return false;
			
		} else if( initPoolSize > maxPoolSize ) {
			message = "Initial pool size is configured as greater than available maximum pool size. " +
					  "Pool will be initialize with initial size '"+maxPoolSize+"' despite '"+initPoolSize+"'.";
			initPoolSize = maxPoolSize;
			
			I2cLogger.logger.log(I2cLogger.WARNING, message);
			I2cEmailer.I2cEmailer.sendEmail(I2cEmailer.I2cEmailer.WARNING_SUBJECT, message);
			
		} else if( initPoolSize <= 0 && incPoolSize <= 0 ) {
			message = "Both initial and incremental pool size are configured either as zero or -ve. " +
					  "So poolset cannot be used.";
			I2cLogger.logger.log(I2cLogger.SEVERE, message);
			I2cEmailer.I2cEmailer.sendEmail(I2cEmailer.I2cEmailer.ERROR_SUBJECT, message);
			
			return false;
			
		} else if( incPoolSize <= 0 ) {
			message = "Incremental pool size is configured either as zero or -ve. " +
					  "So poolset will always be of size '"+initPoolSize+"'.";
			// A non-positive increment is stored as 0, so later growth requests ask for nothing.
			incPoolSize = 0;
			I2cLogger.logger.log(I2cLogger.WARNING, message);
			I2cEmailer.I2cEmailer.sendEmail(I2cEmailer.I2cEmailer.WARNING_SUBJECT, message);
			
		} else if( initPoolSize <= 0 ) {
			message = "Initial pool size is configured either as zero or -ve. " +
					  "So continueing by making initial pool size as zero.";
			initPoolSize = 0;
			I2cLogger.logger.log(I2cLogger.WARNING, message);
			I2cEmailer.I2cEmailer.sendEmail(I2cEmailer.I2cEmailer.WARNING_SUBJECT, message);
		}
		
		
		return true;
	}

	/**
	 * Quick utility which computes maximum pool size as the sum of all HSM connection limits.
	 */
	private void computeMaxPoolSize() {
		// The sum is reset first so that repeated loads do not accumulate. Limits 10, 0 and 5 give
		// 15.
		maxPoolSize = 0;
		for(int i=0; i<hsmMaxConnLimit.length; i++) {
			maxPoolSize += hsmMaxConnLimit[i];
		}
	}
	
	private String getMessage(String key, String level) {
		return level + "Key '" + key + "' is not defined.";
	}
}
