package com.galvonex.tlcsl.screenrecordlib;

//
// Error codes passed to SRLMessageListener.onSRLError: each is the service message code it comes from
//
public class SRLErrorBean {
	public static final int SRL_RECORDING_INIT_FAIL = 8005;
	public static final String SRL_RECORDING_INIT_FAIL_STRING = "Screen recording failed to start";
	public static final int SRL_RECORDING_FILE_IS_EXISTS = 8008;
	public static final String SRL_RECORDING_FILE_IS_EXISTS_STRING = "A recording file of that name already exists";
	public static final int SRL_RECORDING_IS_RUNNING = 8009;
	public static final String SRL_RECORDING_IS_RUNNING_STRING = "A recording is already running";
	public static final int SRL_RECORDING_WILL_REACH_TIME_LIMIT = 8012;
	public static final String SRL_RECORDING_WILL_REACH_TIME_LIMIT_STRING = "The recording will soon reach its time limit";
	public static final int SRL_RECORDING_REACH_TIME_LIMIT = 8013;
	public static final String SRL_RECORDING_REACH_TIME_LIMIT_STRING = "The recording reached its time limit and stopped";

	public static final int SRL_UPLOADING_HAMIGAME_VIDEOINFO_FAIL = 5003;
	public static final String SRL_UPLOADING_HAMIGAME_VIDEOINFO_FAIL_STRING = "Sending the video information failed";
	public static final int SRL_UPLOADING_FILE_CHECK_HASH_FAIL = 5005;
	public static final String SRL_UPLOADING_FILE_CHECK_HASH_FAIL_STRING = "The uploaded file failed its check";

	public static final int SRL_UPLOADING_CDN_FILE_INIT_FAIL = 7006;
	public static final String SRL_UPLOADING_CDN_FILE_INIT_FAIL_STRING = "The CDN upload failed to start";
	public static final int SRL_UPLOADING_CDN_CHUNK_FILE_FAIL = 7008;
	public static final String SRL_UPLOADING_CDN_CHUNK_FILE_FAIL_STRING = "Uploading the file to the CDN failed";
	public static final int SRL_UPLOADING_CDN_FILE_IS_NOT_EXISTS = 7012;
	public static final String SRL_UPLOADING_CDN_FILE_IS_NOT_EXISTS_STRING = "There is no recorded file to upload to the CDN";
	public static final int SRL_UPLOADING_CDN_FILE_FINISH_FAIL = 7019;
	public static final String SRL_UPLOADING_CDN_FILE_FINISH_FAIL_STRING = "The CDN upload failed to finish";

	public static final int SRL_UPLOADING_FACEBOOK_FILE_INIT_FAIL = 9006;
	public static final String SRL_UPLOADING_FACEBOOK_FILE_INIT_FAIL_STRING = "The Facebook upload failed to start";
	public static final int SRL_UPLOADING_FACEBOOK_CHUNK_FILE_FAIL = 9008;
	public static final String SRL_UPLOADING_FACEBOOK_CHUNK_FILE_FAIL_STRING = "Uploading the file to Facebook failed";
	public static final int SRL_UPLOADING_FACEBOOK_FILE_IS_NOT_EXISTS = 9012;
	public static final String SRL_UPLOADING_FACEBOOK_FILE_IS_NOT_EXISTS_STRING = "There is no recorded file to upload to Facebook";
	public static final int SRL_UPLOADING_FILE_IS_RUNNING = 9013;
	public static final String SRL_UPLOADING_FILE_IS_RUNNING_STRING = "An upload is already running";
	public static final int SRL_UPLOADING_FACEBOOK_FILE_RESUME_FAIL = 9014;
	public static final String SRL_UPLOADING_FACEBOOK_FILE_RESUME_FAIL_STRING = "The Facebook upload failed to resume";
	public static final int SRL_UPLOADING_FACEBOOK_FILE_FINISH_FAIL = 9019;
	public static final String SRL_UPLOADING_FACEBOOK_FILE_FINISH_FAIL_STRING = "The Facebook upload failed to finish";
}
