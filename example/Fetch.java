/*
 * Command-line fetch: builds a manager with a 5000 connection timeout, turns the first argument
 * into a GET request, prints the status code, status line and content, then closes the manager.
 */
import com.belrito.http.HttpClientRequest;
import com.belrito.http.apache.ThreadsafeClientHttpManager;
import com.belrito.http.interfaces.IHttpClientRequest;
import com.belrito.http.interfaces.IHttpClientResponse;
import com.belrito.http.interfaces.IHttpConstants;
import com.belrito.http.interfaces.IHttpManager;

import java.util.Properties;

/**
 * Sends a GET to the URL given on the command line and prints the status and the content.
 */
public class Fetch {

    public static void main(String[] args) {
        Properties prop = new Properties();
        prop.setProperty("httpclient.connection.timeout", "5000");
        IHttpManager manager = ThreadsafeClientHttpManager.getInstance(prop);

        // The constructor splits the URL into scheme, host, port, context path, resource path and
        // query parameters.
        IHttpClientRequest request = new HttpClientRequest(args[0]);
        request.setMethod(IHttpConstants.HttpClientMethod.GET);
        IHttpClientResponse response = manager.doExecute(request);

        System.out.println(response.getStatusCode());
        System.out.println(response.getStatusLine());
        System.out.println(response.getContent());
        manager.close();
    }
}
