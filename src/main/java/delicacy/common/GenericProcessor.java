package delicacy.common;

import javax.servlet.http.HttpServletRequest;

/**
 * Handles one request body and returns the response text.
 */
public interface GenericProcessor {
	/**
	 * 
	 * @param data JSON数据，或者是字符串
	 * @param request servlet的请求
	 */
	public String execute(String data, HttpServletRequest request) throws Exception;
}
