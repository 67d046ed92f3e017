/*
 * Processes uploaded Commons FileUpload items with request data, returning a string result.
 */
package delicacy.common;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;

public interface GenericUploadProcessor {
	String execute(String data, HttpServletRequest request, List<FileItem> files) throws Exception;
}
