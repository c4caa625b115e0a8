package unnamed;

import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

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
	public HttpResponse performRequest(final VolleyRequest<?> request, Map<String, String> additionalHeaders) {
		return new HurlStack(new HurlStack.UrlRewriter() {
			@Override
			public String rewriteUrl(String url) {
				if (request != null && request.getMethod() == 0) {
					try {
						byte[] body = request.getBody();
						if (body != null) {
							String bodyStr = new String(body);
							if (!url.contains("?")) {
								url += "?";
							}
							if (!url.endsWith("?")) { // 已有参数
								bodyStr = "&" + bodyStr;
							}
							url += bodyStr;
						}
					} catch (AuthFailureException e) {
						e.printStackTrace();
					}
				}
				return url;
			}
		}, sslSocketFactory).performRequest(request, additionalHeaders);
	}
}
