/*
 * Base callback for an upload call: subclasses must handle the response bytes and failures, while
 * the init, progress and pause hooks do nothing unless overridden.
 */
package com.briralix.icycling.qiniu.auth;

import com.briralix.icycling.qiniu.utils.IOnProcess;

public abstract class  CallRet implements IOnProcess
{

	public abstract void onSuccess(byte[] response);
	
	public void onInit(int resultID) {		
	}

	@Override
	public void onProcess(long current, long total) {		
	}

	public void onPause(Object data) {		
	}
	
	@Override
	public abstract void onFailure(Exception ex);
}
