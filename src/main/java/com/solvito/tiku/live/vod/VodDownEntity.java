/*
 * Serializable, so a list of these can travel as the "vodentity" intent extra; getnStatus holds a
 * VodDownLoadStatus number.
 */
package com.solvito.tiku.live.vod;

import java.io.Serializable;

/**
 * One entry of the download list that LiveDownloadService broadcasts.
 */
public class VodDownEntity implements Serializable {
	public int getnStatus;
	public String getVodSubject;
	public int getnPercent;
	public String getDownloadId;
	public long getnLength;
}
