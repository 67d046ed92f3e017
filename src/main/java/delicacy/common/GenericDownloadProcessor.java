package delicacy.common;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes a prepared download file to the response.
 */
public interface GenericDownloadProcessor {
	/**
	 * 
	 * @param data 传递进来的数据
	 * @param file 下载的文件
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 */
	public void execute(String data, File file, HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	/**
	 * File name extension used for the downloaded file.
	 */
	public  String getDownloadFileExtension();
}
