/*
 * Concrete builder whose requests parse the response body as a JSON array. createRequest passes
 * the builder as both success and error listener, so parsed arrays and failures reach
 * BaseRequestBuilder's onResponse and onErrorResponse.
 */
package unnamed;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;

public class ResponseRequestBuilder extends BaseRequestBuilder<JsonArray> {

	public ResponseRequestBuilder(Context context) {
		super(context);
	}

	@Override
	protected BuiltRequest<JsonArray> createRequest(int method, String path) {
		return new ResponseRequest(method, path, this, this);
	}

	class ResponseRequest extends BuiltRequest<JsonArray> {
		private Response.Listener<JsonArray> listener;

		public ResponseRequest(int method, String path, Response.Listener<JsonArray> listener, Response.ErrorListener errorListener) {
			super(method, path, errorListener);
			this.listener = listener;
		}

		@Override
		protected Response<JsonArray> parseNetworkResponse(NetworkResponse response) {
			try {
				// The charset comes from the response headers and defaults to UTF-8. An
				// unsupported charset or malformed JSON becomes a ParseError on the error path,
				// and the parsed cache headers let Volley cache the result.
				String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
				return Response.success(new JsonParser().parse(jsonString).getAsJsonArray(), HttpHeaderParser.parseCacheHeaders(response));
			} catch (UnsupportedEncodingException | JsonParseException e) {
				return Response.error(new ParseError(response));
			}
		}

		@Override
		protected void deliverResponse(JsonArray response) {
			listener.onResponse(response);
		}
	}
}
