package com.galvonex.tlcsl.screenrecordlib;

//
// Recording and upload events, as MessageInterfaceHandler passes them on from the service
//
public interface SRLMessageListener {
	public void onSRLRecordingIsStart(String fileNameString);

	public void onSRLRecordingInfoReceive(String fileNameString, long startTimeLong, int recordTimeInt);

	public void onSRLRecordingIsStop();

	public void onSRLUploadingIsStart(String serverNameString, String fileNameString);

	public void onSRLUploadingInfoReceive(String serverNameString, String fileNameString, long fileSizeLong,
			long totalBytesTransferredLong);

	public void onSRLUploadingIsStop(String serverNameString);

	public void onSRLUploadingIsFinish(String serverNameString, String fileNameString);

	public void onSRLError(int errorCodeInt, String errorMessageString);
}
