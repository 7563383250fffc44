package com.i2c.poolset.hsm;

import com.i2c.api.hsm.HSMConnection;
import com.i2c.pool.connection.hsm.HSMPool;
import com.i2c.utils.emailing.I2cEmailer;
import com.i2c.utils.logging.I2cLogger;

import java.util.Collections;
import java.util.Hashtable;

/**
 * Spreads connections over one HSMPool per configured HSM. countAvailable counts connections still
 * creatable, countFree idle ones, and countBusy handed-out ones.
 */
public class HSMPoolset {
	
	private String logFilePath_;
	
	private HSMConf hsmConf_ = new HSMConf();
	
	private HSMPool[] hsmPool_;
	
	private int countAvailable = 0;
	private int countFree = 0;
	private int countBusy = 0;
	
	/**
	 * Maps each handed-out connection to its pool index, stored as a String. This lets release and
	 * markHSMFaulty find the owning HSMPool.
	 */
	private Hashtable hsmConnTable = new Hashtable();
	
	private ReInitMntrThread reInitMntrThread_;
	
	
//	-------------------- Methods --------------------
	public HSMPoolset(String confFilePath) throws Exception {
		
		// Throws when the configuration fails to load or validate, or when no HSM produced a
		// connection.
		boolean isInitialized = initPoolset(confFilePath);
		if( !isInitialized ) {
			throw new Exception("Poolset couldn't be initialized.");
		}
		
		if( hsmConf_.autoReinit ) {
			reInitMntrThread_ = new ReInitMntrThread(this, hsmConf_.reInitInterval);
			reInitMntrThread_.start();
		}
	}
	
	private boolean initPoolset(String confFilePath) throws Exception {
		
		I2cLogger.logger.log(I2cLogger.INFO, "----------Initializing the Poolset----------");
		
		I2cLogger.logger.log(I2cLogger.INFO, "Poolset conf file path is: "+confFilePath);
		
		if( !hsmConf_.loadConf(confFilePath) ) {
			return false;
		}
		
		return initConnection();
	}
	
	private boolean initConnection() throws Exception {
		
		boolean isInitialized = false;
		
//		<A> Initilaize available HSMs
		// On re-initialization, the connections of the pools being replaced are closed first.
		releaseAllConnection();
		hsmPool_ = new HSMPool[hsmConf_.hsmQty];
		countAvailable = countFree = countBusy = 0;
		for(int i=0; i<hsmPool_.length; i++) {
			hsmPool_[i] = new HSMPool(logFilePath_, 
									  hsmConf_.poolsetAlias + "-" + (i+1),
									  hsmConf_.hsmIp[i], 
									  hsmConf_.hsmPort[i], 
									  hsmConf_.hsmMaxConnLimit[i], 
									  hsmConf_.maxRetryToMarkFaulty,
									  hsmConf_.autoReinit,
									  hsmConf_.reInitInterval,
									  hsmConf_.hsmFaulty[i]);
			// countAvailable starts as the sum of the limits of the HSMs in service. An HSM faulty in
			// the file is left out, as one marked faulty later is withdrawn.
			if( !hsmConf_.hsmFaulty[i] )
				countAvailable += hsmConf_.hsmMaxConnLimit[i];
		}
		
		
//		<B> initialize Pool
		int initPoolSize = hsmConf_.initPoolSize;
		int initDone = 0;
		int tempInit;

		// HSMs are filled in order, each up to the remaining need capped by its own maximum. With
		// init 12, an HSM with max 8 makes 8 and the next is asked for 4.
		for(int i = 0; i < hsmPool_.length; i++) {
			initDone = 0;
			if( hsmPool_[i].countAvailable() > 0 && !hsmPool_[i].getHSMConfiguration().hsmFaulty ) {
				
				I2cLogger.logger.log(I2cLogger.INFO, "Initializing poolset '"+hsmConf_.poolsetAlias+"' by using " +
						"HSM IP '"+hsmPool_[i].getHSMConfiguration().hsmIp+"' " +
						"Port '"+hsmPool_[i].getHSMConfiguration().hsmPort+"'");
				
				if( hsmPool_[i].getHSMConfiguration().maxPoolSize > initPoolSize )
					tempInit = initPoolSize;
				else
					tempInit = hsmPool_[i].getHSMConfiguration().maxPoolSize;
						
				initDone = hsmPool_[i].generateConnection(tempInit);
				
				// If an HSM made nothing and is now flagged faulty, its counts are withdrawn from
				// the totals and its connections released.
				if( initDone==0 && hsmPool_[i].getHSMConfiguration().hsmFaulty ) {
					countBusy -= hsmPool_[i].countBusy();
					countFree -= hsmPool_[i].countFree();
					countAvailable -= hsmPool_[i].countAvailable();
					hsmPool_[i].releaseAllConnection();
				} else {
					isInitialized = true;
				}
				
				countFree += hsmPool_[i].countFree();
				countAvailable -= initDone;
				
				// Once the remaining need is met, later HSMs get no initial connections.
				if( initDone == initPoolSize ) {
					initPoolSize = 0;
					break;
				}
				
				initPoolSize -= initDone;
				
			}
		}
		
		String msg = "Poolset has been initialized with size '"+(countFree + countBusy)+"' but configuration required '"+hsmConf_.initPoolSize+"' " +
		"size. Reason is unavailability of provided HSMs";
		I2cLogger.logger.log(I2cLogger.INFO, msg);
		// The shortfall message is always logged. It is emailed only when the pool is short and at
		// least one HSM worked.
		if( (initPoolSize > 0) && (isInitialized) ) {
			I2cEmailer.I2cEmailer.sendEmail(I2cEmailer.I2cEmailer.ERROR_SUBJECT, msg);
		}
		return isInitialized;
	}
	
	/**
	 * @return the hsmConf
	 */
	public HSMConf getHSMConf() {
		return hsmConf_;
	}
	
	/**
	 * @return the hsmPool
	 */
	public HSMPool[] getHSMPool() {
		return hsmPool_;
	}

	/**
	 * @return the logFilePath
	 */
	public String getLogFilePath() {
		return logFilePath_;
	}

	/**
	 * Provides an HSM connection from a free one in the poolset,<BR>
	 * otherwise grows the poolset by the incremental pool size while connections are still available.<BR><BR>
	 * 
	 * <b>Note</b>: if the poolset is fully busy or no connection could be made then NULL is returned.
	 * 
	 * @return HSM connection which can be used for Encryption/Decryption
	 */
	public synchronized HSMConnection getConnection() {
		
		I2cLogger.logger.log(I2cLogger.INFO, "------>In get Connection method");
		
		HSMConnection hsmConn = null;
		int incPoolSize = 0;
	
		
//		<A> Check HSM Poolset availablity
		if( countFree == 0 && countAvailable == 0 ) {
			I2cLogger.logger.log(I2cLogger.INFO,  "------>Poolset '"+hsmConf_.poolsetAlias+"' is fully busy");
			I2cEmailer.I2cEmailer.sendEmail(I2cEmailer.I2cEmailer.WARNING_SUBJECT, "Poolset '"+hsmConf_.poolsetAlias+"' is fully busy");
			return null;
			
//		<B> No free connection, so grow the poolset and return a new connection
		} else if( countFree == 0 ) {

			incPoolSize = hsmConf_.incPoolSize;
			int incDone = 0;

			// Growth is capped by the remaining capacity. An increment of 10 with 4 available asks
			// for 4.
			if( incPoolSize > countAvailable ) {
				incPoolSize = countAvailable;
			}
			
			// An increment of 0 asks for nothing, so null is returned and the counts stay.
			for(int i = 0; i < hsmPool_.length && incPoolSize > 0; i++) {
				
				if( hsmPool_[i].countAvailable() > 0 && !hsmPool_[i].getHSMConfiguration().hsmFaulty ) {
					
					I2cLogger.logger.log(I2cLogger.INFO, "Incrementing poolset '"+hsmConf_.poolsetAlias+"' with '"+
																						incPoolSize+"' connections by using " +
									"HSM IP '"+hsmPool_[i].getHSMConfiguration().hsmIp+"' " +
									"Port '"+hsmPool_[i].getHSMConfiguration().hsmPort+"'");
					
					// Each usable HSM is asked for the whole remaining increment, not an even
					// share.
					incDone = hsmPool_[i].generateConnection(incPoolSize);
					
					if( incDone==0 && hsmPool_[i].getHSMConfiguration().hsmFaulty ) {
						countBusy -= hsmPool_[i].countBusy();
						countFree -= hsmPool_[i].countFree();
						countAvailable -= hsmPool_[i].countAvailable();
						hsmPool_[i].releaseAllConnection();
						hsmConnTable.values().removeAll(Collections.singleton(String.valueOf(i)));
					}
					
					countFree += hsmPool_[i].countFree();
					countAvailable -= incDone;
					
					// A full result stops and a partial result lowers the remainder and keeps
					// looping. Only the first connection obtained is handed out.
					if( incDone == incPoolSize && hsmConn != null ) {
						break;
						
					} else if( incDone == incPoolSize ) {
						incPoolSize = 0;
						
						I2cLogger.logger.log(I2cLogger.INFO, 
								"Returning HSMConnection from IP: " + hsmPool_[i].getHSMConfiguration().hsmIp +
								" Port: " + hsmPool_[i].getHSMConfiguration().hsmPort);
						
						countBusy++;
						countFree--;
						hsmConn = hsmPool_[i].getConnection();
						hsmConnTable.put(hsmConn, String.valueOf(i)); break;
						
					} else if( incDone > 0 ) {
						
						incPoolSize -= incDone;
						
						if( hsmConn == null ) {
							I2cLogger.logger.log(I2cLogger.INFO, 
									"Returning HSMConnection from IP: " + hsmPool_[i].getHSMConfiguration().hsmIp +
									" Port: " + hsmPool_[i].getHSMConfiguration().hsmPort);
							countBusy++;
							countFree--;
							hsmConn = hsmPool_[i].getConnection();
							hsmConnTable.put(hsmConn, String.valueOf(i));
						}
					}
				}
			}
			
//		<C> For normal busy scenarios
		} else {
			for(int i = 0; i < hsmPool_.length; i++) {
				if( hsmPool_[i].countFree() > 0 ) {
					// get the connection
					
					I2cLogger.logger.log(I2cLogger.INFO, 
							"Returning HSMConnection from IP: " + hsmPool_[i].getHSMConfiguration().hsmIp +
							" Port: " + hsmPool_[i].getHSMConfiguration().hsmPort);
					
					countBusy++;
					countFree--;
					hsmConn = hsmPool_[i].getConnection();
					hsmConnTable.put(hsmConn, String.valueOf(i)); break;
				}
			}
		}

		// May be null when growth created no connection.
		return hsmConn;
	}
	
	public synchronized boolean releaseConnection(HSMConnection hsmConn) {
		 
		// The index is looked up before the entry is removed, because removing first would lose
		// it.
		int poolIndex = getPoolIndex(hsmConn);
		I2cLogger.logger.log(I2cLogger.INFO, "------> Rleasing connection for pool index: " + poolIndex);

		// The entry is dropped even when the pool later refuses the release.
		hsmConnTable.remove(hsmConn);
		
		// connection is not known to this poolset
		if( poolIndex == -1 ) {
			return false;
		}
		
		if( hsmPool_[poolIndex].releaseConnection(hsmConn) ) {
			countBusy--;
			countFree++;
			
			return true;
		} else {
			return false;
		}
	}
	
	private int getPoolIndex(HSMConnection hsmConn) {
		
		Object obj = hsmConnTable.get(hsmConn);
		
		if( obj == null )
			return -1;
		else
			return Integer.parseInt((String)obj);
	}
	
	/**
	 * For a known connection, flags its HSM faulty, withdraws that HSM's counts and releases all
	 * its connections. Returns false for unknown connections, as for those of a withdrawn HSM.
	 */
	public synchronized boolean markHSMFaulty(HSMConnection hsmConn) {
		
		int index = getPoolIndex(hsmConn);
		if( index == -1 )
			return false;
		
		hsmPool_[index].getHSMConfiguration().hsmFaulty = true;
		countBusy -= hsmPool_[index].countBusy();
		countFree -= hsmPool_[index].countFree();
		countAvailable -= hsmPool_[index].countAvailable();
		hsmPool_[index].releaseAllConnection();
		// Its connections are closed and forgotten, so another of them cannot withdraw the HSM a
		// second time.
		hsmConnTable.values().removeAll(Collections.singleton(String.valueOf(index)));
		
		return true;
	}

	/**
	 * Re-initialize the HSMPoolset.
	 * 
	 * @param	index	HSM Pool index
	 * @param   size	Number of connections to be re-initialized/re-connected
	 * @return re-initialize status<BR>
	 * <code>TRUE</code> - HSM Pool have been re-initialized<BR>
	 * <code>FALSE</code> - Re initialization failed<BR>
	 */
	public synchronized boolean reInitialize(int index, int size) {
		// index must be a valid pool index. The array is not bounds-checked here.
		int reinitDone = hsmPool_[index].reInitialize(size);
		
		if( reinitDone > 0 ) {
			countFree += reinitDone;
			// After any successful reconnect, the withdrawn pool counts again: what it may still
			// open is available, as the reconnected ones are free.
			countAvailable += hsmPool_[index].countAvailable();
			return true;
		} else return false;
	}
	
	public boolean reInitialize(String confPath) {
		return reInitialize(confPath, true);
	}
	
	/**
	 * Reinitialize the HSM poolset
	 * @param confPath Configuration file path to re-initialize the pool
	 * @param saveSettings Should be true when modification are just pool sizes and false when HSMs are added/removed.
	 * @return TRUE while initialization done successfully
	 */
	public synchronized boolean reInitialize(String confPath, boolean saveSettings) {
		
		I2cLogger.logger.log(I2cLogger.INFO, "<-------ReInitializing the poolset------->");
		
		try {
			
//			<1> Build a temporary poolset from the configuration
			if( saveSettings ) {
				// The throwaway poolset proves that the file loads and connects. If it fails, the
				// exception reaches the catch before this poolset is touched.
				HSMPoolset temp = new HSMPoolset(confPath);
				// Once it has proved that, its connections are closed and its thread stopped.
				temp.releaseAllConnection();
				if( temp.reInitMntrThread_ != null )
					temp.reInitMntrThread_.interrupt();
			}
				
//			<2> Reinitialize
			if( initPoolset(confPath) )
				return true;
			else {
				I2cLogger.logger.log(I2cLogger.SEVERE, "Problem while initilizing Poolset.");
				return false;
			}
			
		} catch (Exception e) {
			I2cLogger.logger.log(I2cLogger.SEVERE, "Problem while reinitializing the poolset " + hsmConf_.poolsetAlias + ".\n\n" +
					"Exception Description: " + e.toString());
			
			e.printStackTrace();
			
			I2cEmailer.I2cEmailer.sendEmail(I2cEmailer.I2cEmailer.ERROR_SUBJECT, "Problem while reinitializing the poolset " + hsmConf_.poolsetAlias + ".\n\n" +
					"Exception Description: " + e.toString());
			return false;
		}
	}
	
	/**
	 * Closes the connections of every pool and forgets the handed-out ones.
	 */
	private void releaseAllConnection() {
		for(int i = 0; hsmPool_ != null && i < hsmPool_.length; i++) {
			hsmPool_[i].releaseAllConnection();
		}
		hsmConnTable.clear();
	}
	
	public int countAvailable(){
		return countAvailable;
	}
	
	public int countBusy(){
		return countBusy;
	}
	
	public int countFree(){
		return countFree;
	}
	
	public void printStatistics() {
		System.out.println("#####################################################");
		// Maximum is the sum of the three counters.
		System.out.println("Maximum: " + (countAvailable + countFree + countBusy));
		System.out.println("Available: " + countAvailable);
		System.out.println("Free: " + countFree);
		System.out.println("Busy: " + countBusy);
		System.out.println("#####################################################");
	}
}
