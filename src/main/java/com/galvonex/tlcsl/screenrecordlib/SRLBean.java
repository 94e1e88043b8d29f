package com.galvonex.tlcsl.screenrecordlib;

import com.facebook.AccessToken;

//
// Settings of one recording and its upload, handed to the service with the start of the recording
//
public class SRLBean {
	private boolean uploadFB = false;
	private boolean uploadCDN = true;
	// 1: upload as soon as the recording stops, 2: wait for StartUpload
	private int uploadMode = 2;
	private boolean deleteFile = true;
	private boolean mute = false;
	private AccessToken fbAccessToken = null;
	private String userAccount = null;
	private String appUserId = null;
	private String videoName = null;

	public boolean isUploadFB() { return uploadFB; }
	public void setUploadFB(boolean uploadFB) { this.uploadFB = uploadFB; }
	public boolean isUploadCDN() { return uploadCDN; }
	public void setUploadCDN(boolean uploadCDN) { this.uploadCDN = uploadCDN; }
	public int getUploadMode() { return uploadMode; }
	public void setUploadMode(int uploadMode) { this.uploadMode = uploadMode; }
	public boolean isDeleteFile() { return deleteFile; }
	public void setDeleteFile(boolean deleteFile) { this.deleteFile = deleteFile; }
	public boolean isMute() { return mute; }
	public void setMute(boolean mute) { this.mute = mute; }
	public AccessToken getFbAccessToken() { return fbAccessToken; }
	public void setFbAccessToken(AccessToken fbAccessToken) { this.fbAccessToken = fbAccessToken; }
	public String getUserAccount() { return userAccount; }
	public void setUserAccount(String userAccount) { this.userAccount = userAccount; }
	public String getAppUserId() { return appUserId; }
	public void setAppUserId(String appUserId) { this.appUserId = appUserId; }
	public String getVideoName() { return videoName; }
	public void setVideoName(String videoName) { this.videoName = videoName; }
}
