package com.gensee.download;

import java.io.Serializable;

/**
 * Stands in for the Gensee SDK's download entry. The recording's file name is its vod id, and
 * serves as its subject and nick name.
 */
public class VodDownLoadEntity implements Serializable {
	String downLoadId;
	int nStatus;
	int nPercent;
	long nLength;
	
	public String getDownLoadId() {
		return downLoadId;
	}
	
	public int getnStatus() {
		return nStatus;
	}
	
	public int getnPercent() {
		return nPercent;
	}
	
	public long getnLength() {
		return nLength;
	}
	
	public String getVodSubject() {
		return downLoadId;
	}
	
	public String getNickName() {
		return downLoadId;
	}
}
