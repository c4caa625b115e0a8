/*
 * HttpStack that hands each request to a new HurlStack and rewrites the URL of GET requests so
 * that the request body is appended as the query string.
 */
package unnamed;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpResponse;

public class ParamsAppendingHttpStack implements HttpStack {
	private SSLSocketFactory sslSocketFactory;

	public ParamsAppendingHttpStack() {
		this(null);
	}

	public ParamsAppendingHttpStack(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}

	@Override
	public HttpResponse performRequest(final Request<?> request, Map<String, String> additionalHeaders)
			throws IOException, AuthFailureError {
		return new HurlStack(new HurlStack.UrlRewriter() {
			@Override
			public String rewriteUrl(String url) {
				if (request != null && request.getMethod() == Request.Method.GET) {
					try {
						byte[] body = request.getBody();
						if (body != null) {
							// The bytes are decoded with the platform default charset.
							String bodyStr = new String(body);
							if (!url.contains("?")) {
								url += "?";
							}
							if (!url.endsWith("?")) { // 已有参数
								bodyStr = "&" + bodyStr;
							}
							url += bodyStr;
						}
					} catch (AuthFailureError e) {
						e.printStackTrace();
					}
				}
				return url;
			}
		}, sslSocketFactory).performRequest(request, additionalHeaders);
	}
}
