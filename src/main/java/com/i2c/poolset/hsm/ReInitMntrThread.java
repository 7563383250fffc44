package com.i2c.poolset.hsm;

import com.i2c.utils.logging.I2cLogger;

/**
 * Every sleepTime minutes, reconnects one connection on each HSM flagged faulty, until interrupted.
 */
public class ReInitMntrThread extends Thread {
	private HSMPoolset hsmPoolset_;
	private int sleepTime_;

	public ReInitMntrThread(HSMPoolset hsmPoolset, int sleepTime) {
		hsmPoolset_ = hsmPoolset;
		// Converts minutes to milliseconds, so 5 becomes 300000.
		sleepTime_ = sleepTime*60*1000;
		// A daemon, so it does not keep a program alive that has ended.
		setDaemon(true);
	}
	
	public void run(){
		while(true){
			try {
				
				I2cLogger.logger.log(I2cLogger.FINEST, "------> Re-initialize thread is sleeping for '"+
						sleepTime_+"' milliseconds ");
				
				sleep(sleepTime_);
				
				for(int i=0; i<hsmPoolset_.getHSMConf().hsmQty; i++){
					
					I2cLogger.logger.log(I2cLogger.FINEST, "------> HSM '" + 
							hsmPoolset_.getHSMPool()[i].getHSMConfiguration().hsmIp + 
							"' faulty status: " + hsmPoolset_.getHSMPool()[i].getHSMConfiguration().hsmFaulty);
					
					if( (hsmPoolset_.getHSMPool()[i].getHSMConfiguration().hsmFaulty)) {
						
						I2cLogger.logger.log(I2cLogger.INFO, "------> Faulty HSM found, re-initializing the poolset ");
						hsmPoolset_.reInitialize(i,1);
					}
				}
				
			} catch (InterruptedException ex) {
				// An interrupt stops the thread.
				I2cLogger.logger.log(I2cLogger.INFO, "------> Re-initialize thread is stopped");
				return;
			}
		}
	}
}
