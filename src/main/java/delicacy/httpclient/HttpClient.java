/*
 * Sends a UTF-8 body by HTTP POST, or fetches a URL by GET, and returns the response body as a
 * string, or null when the response has no entity. The three-argument callOperation builds a fixed
 * local URL and delegates to the two-argument form, while getRequestContent reads a whole stream
 * into one string.
 */
package delicacy.httpclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * A static class to support the Http client.
 */
public class HttpClient
{
    /**
     * Read chunk size for getRequestContent: 1024 * 400 = 409600 bytes per read.
     */
    static public final int BUFF_LENGTH = (1024 * 400);

    static public String callOperation(String operationName, String subOperation, String dataToSend) throws Exception
    {
        URIBuilder ub = new URIBuilder();
        ub.setScheme("http").setHost("127.0.0.1").setPort(8080).setPath("/TianSheng/DelicacyServlet");
        ub.setParameter("action", operationName).setParameter("subaction", subOperation);
        // URIBuilder encodes the action and subaction values, and toASCIIString gives the escaped
        // URL handed on as the second argument.
        return callOperation(dataToSend, ub.build().toASCIIString());
    }

    static public String callOperation(String dataToSend, String url) throws Exception
    {
        HttpPost post = new HttpPost(url);

        post.addHeader("Accept", "*/*");
        post.addHeader("Accept-Encoding", "gzip,deflate,lzma");

        // The body is encoded as UTF-8 whatever the platform default is.
        StringEntity content = new StringEntity(dataToSend, "UTF-8");
        post.setEntity(content);

        // A new client per call, closed with the response.
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(post))
        {
            if (response.getEntity() == null)
            {
                return null;
            }

            // EntityUtils.toString takes the charset from the response Content-Type, falling back
            // to ISO-8859-1 when none is given.
            return EntityUtils.toString(response.getEntity());
        }
    }

    /**
     * Get the request content
     *
     * @param req the request input stream
     * @param encoding the charset name of the content
     * @return the content of the Request
     * @throws java.io.IOException
     */
    static public String getRequestContent(InputStream req, String encoding) throws IOException
    {
        byte[] buff = new byte[BUFF_LENGTH];
        // collect all bytes first so multi-byte characters are not split between reads
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int len = 0;
        // The loop ends when read returns -1 at end of stream, so an empty stream yields an empty
        // string.
        while ((len = req.read(buff)) > 0)
        {
            bytes.write(buff, 0, len);
        }

        // Charset.forName throws for an unknown or null encoding name.
        return new String(bytes.toByteArray(), Charset.forName(encoding));
    }

    static public String getURLContent(String url) throws Exception
    {
        HttpGet get = new HttpGet(url);
        get.setHeader("Connection", "Keep-Alive");

        // As in callOperation, a new client is created here and closed together with the response
        // on each call.
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(get))
        {
            if (response.getEntity() == null)
            {
                return null;
            }

            return EntityUtils.toString(response.getEntity());
        }
    }
}
