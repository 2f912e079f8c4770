package com.gensee.download;

/**
 * Stands in for the Gensee SDK's download states.
 */
public enum VodDownLoadStatus {
	WAIT(0), BEGIN(1), START(2), FINISH(3), STOP(4), FAILED(5), DENY(6);
	
	private final int status;
	
	VodDownLoadStatus(int status) {
		this.status = status;
	}
	
	public int getStatus() {
		return status;
	}
}
