package com.brirador.fileserver.comm;

/**
 *
 * 코드 저장소
 *
 */
public class FileBizCode {
	//File Transfer Action
	public static final String ACTION_PUT = "PUT";
	public static final String ACTION_GET = "GET";
	//File Transfer MetaData Tag
	public static final String TAG_ID = "id";
	public static final String TAG_ACTION = "action";
	public static final String TAG_FILE_NAME = "fileName";
	public static final String TAG_FILE_LENGTH = "fileLength";
	public static final String TAG_RESULT = "result";
	//Get Action Result
	public static final String SUCCESS = "SUCCESS";
	/**
	 * Used both as an action value and as a result value.
	 */
	public static final String FAIL = "FAIL";
	/**
	 * Header key for the error message sent in a FAIL reply.
	 */
	public static final String MSG = "MSG";
	//meta/DATA구분자.
	public static final byte NULL = 0x00;
	
	/**
	 * PUT 여부
	 * @param action
	 * @return
	 */
	public static boolean isActionPut(String action){
		// Constant first, so a null action gives false.
		return ACTION_PUT.equals(action);
	}
	
	/**
	 * GET 여부
	 * @param action
	 * @return
	 */
	public static boolean isActionGet(String action){
		return ACTION_GET.equals(action);
	}
	
	/**
	 * FAIL 여부
	 * @param action
	 * @return
	 */
	public static boolean isFail(String action){
		return FAIL.equals(action);
	}
}
