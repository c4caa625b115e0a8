/*
 * Base for a fluent Volley request. The constructor prepares device headers and a random request
 * id, and setters configure the listener, params, token and caching. request or withPath then
 * builds the concrete request through createRequest and adds it to the shared queue at once. The
 * builder itself is the success and error listener, so every result comes back to onResponse or
 * onErrorResponse, which feed the optional RequestFuture and the RequestListener and may show a
 * toast. Because request enqueues immediately and calls onRequestCreated on the listener it holds
 * at that moment, setListener must come first.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.activity.BaseActivity2;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class BaseRequestBuilder<T> implements Response.ErrorListener, Response.Listener<T> {
    protected RequestListener<T> listener;
    private Context context;
    private String requestId;
	/**
	 * Once enableCache is called, this future receives every success and error alongside the
	 * listener, so a caller can block on getCache().get().
	 */
	private RequestFuture<T> cache;

	protected Map<String, String> headers;
	protected Map<String, String> params;
	private boolean withToken = true;
	protected boolean showErrorToast = true;

	private VolleyManager queue;

	/**
	 * request stores the full URL here under the key url.
	 */
	protected HashMap<String, String> extras = new HashMap<>();
	private UserPrefs tokenManager;

	public BaseRequestBuilder(Context context) {
        this.context = context;
        requestId = UUID.randomUUID().toString();
        queue = VolleyManager.getInstance(context);
        headers = new HashMap<>();
        tokenManager = new UserPrefs(context);
        initDeviceParams(context);
    }

	/**
	 * Any failure here, such as missing package info, is printed and swallowed, keeping whatever
	 * headers were already set; pagecode is added only when the context is a BaseActivity2.
	 */
	private void initDeviceParams(Context context) {
		try {
			headers.put("imei", DeviceIdHelper.getDeviceId2(context));
			headers.put("appversion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			if (context instanceof BaseActivity2) {
				headers.put("pagecode", ((BaseActivity2) context).getPageId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    protected Context getContext(){
        return context;
    }

    public BaseRequestBuilder<T> withPath(String path, String... appends) {
       // Method 0 is Volley's GET.
       return requestWithPath(0, path, appends);
    }

    /**
     * Each append is joined with a slash: path "user" with appends "12" and "info" gives
     * "user/12/info", which request then prefixes with getBaseUrl.
     */
    public BaseRequestBuilder<T> requestWithPath(int method, String path, String... appends) {
        if (appends != null) {
            for (String append : appends) {
                path = path + "/" + append;
            }
        }
        return request(method, path);
    }

    public BaseRequestBuilder<T> request(int method, String path){
	    extras.put("url", getBaseUrl() + path);
        BuiltRequest<T> request = createRequest(method, getBaseUrl() + path);
        request.setRetryPolicy(createRetryPolicy());
        if(listener != null) {
			listener.onRequestCreated(request);
		}
		// Tagging with this builder's id lets cancel drop every request the builder sent, because
		// cancelAll matches on that tag.
		request.setTag(getRequestId());
		queue.getRequestQueue().add(request);
        return this;
    }

	public void cancel() {
		queue.getRequestQueue().cancelAll(getRequestId());
	}

	protected String getBaseUrl() {
        return "http://api.community-app.example/api/";
    }

	/**
	 * Called through BuiltRequest.getParams when Volley encodes the parameters. It edits the map
	 * given to setParams in place: null values become empty strings, token is added unless
	 * setWithToken(false) was called, and version is always set to "9", overwriting any caller
	 * value under those keys.
	 */
	protected Map<String, String> getParams() {
		if (params == null) {
			params = new HashMap<>();
		}
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (entry.getValue() == null) {
				entry.setValue("");
			}
		}
		if (withToken) {
			params.put("token", tokenManager.token().get());
		}
		params.put("version", String.valueOf(9));
		return params;
	}

    /**
     * 30 s initial timeout, 2 retries, multiplier 1.5: Volley adds the current timeout times 1.5
     * on each retry, so the attempts wait 30000, 75000 and 187500 ms.
     */
    protected RetryPolicy createRetryPolicy(){
        return new DefaultRetryPolicy(30000, 2, 1.5f);
    }

	public BaseRequestBuilder<T> setListener(RequestListener<T> listener){
        this.listener = listener;
        return this;
    }

    public BaseRequestBuilder<T> setParams(Map<String, String> params) {
        this.params = params;
        return this;
    }

    /**
     * Calling it again keeps the existing future.
     */
    public BaseRequestBuilder<T> enableCache(){
        if(cache == null){
            cache = RequestFuture.newFuture();
        }
        return this;
    }

    public RequestFuture<T> getCache(){
        return cache;
    }

    public BaseRequestBuilder<T> setWithToken(boolean withToken) {
        this.withToken = withToken;
        return this;
    }

    public BaseRequestBuilder<T> setShowErrorToast(boolean show) {
        this.showErrorToast = show;
        return this;
    }

    public String getRequestId(){
        return requestId;
    }

    protected abstract BuiltRequest<T> createRequest(int method, String path);

    /**
     * The request type subclasses build. Its headers are the builder's live headers map and its
     * params come from the builder's getParams, so both are read from the builder when Volley asks
     * for them.
     */
    abstract class BuiltRequest<Type> extends Request<Type> {

        public BuiltRequest(int method, String url, Response.ErrorListener listener) {
            super(method, url, listener);
        }

        @Override
        public Map<String, String> getHeaders() {
            return BaseRequestBuilder.this.headers;
        }

        @Override
        protected Map<String, String> getParams() {
            return BaseRequestBuilder.this.getParams();
        }
    }

    public static interface RequestListener<T>{
        void onStart();
	    void onRequestCreated(Request<?> apiRequest);

	    void onSuccess(T response);

        void onError(VolleyError error);

		/**
		 * 若返回true，则表示该Response类已经自行处理该请求了，不会再触发后续监听函数
		 */
		boolean shouldHandle(T response);
    }

	/**
	 * Provides empty onRequestCreated and onError and a shouldHandle that returns false, so every
	 * response reaches onSuccess unless shouldSkipResponse intervenes; onStart and onSuccess
	 * remain for subclasses.
	 */
	public abstract static class SimpleRequestListener<T> implements RequestListener<T> {

		@Override
		public void onRequestCreated(Request<?> apiRequest) {

		}

		@Override
		public boolean shouldHandle(T response) {
			return false;
		}

		@Override
		public void onError(VolleyError error) {

		}
	}

	protected String getNetworkErrorMessage() {
		return getContext().getString(R.string.network_error);
	}

	protected String getServerErrorMessage() {
		return getContext().getString(R.string.network_server_error);
	}

	/**
	 * onStart runs first, then the future, then shouldHandle, then the shouldSkipResponse hook,
	 * and onSuccess only if both decline. A RuntimeException thrown after onStart, including one
	 * from listener code, is caught and shown as the data-parse-error toast.
	 */
	@Override
	public void onResponse(T response) {
		if (listener != null) {
			listener.onStart();
		}

		try {
			if (cache != null) {
				cache.onResponse(response);
			}
			if (listener != null && listener.shouldHandle(response)) {
				return;
			}
			else if (shouldSkipResponse(response)) {
				return;
			}
			else if (listener != null) {
				listener.onSuccess(response);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			Toast.makeText(getContext(), R.string.network_data_parse_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Subclass hook: returning true drops the response before onSuccess, with no error callback.
	 */
	protected boolean shouldSkipResponse(T response) {
		return false;
	}

	protected int getMethod() {
		return Request.Method.POST;
	}

	/**
	 * Unlike the success path, the listener is notified before the future. The toast shows the
	 * network-error text for TimeoutError, ServerError and NoConnectionError, and the server-error
	 * text for any other VolleyError, such as a ParseError.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		if (listener != null) {
			listener.onStart();
			listener.onError(error);
		}
		if (cache != null) {
			cache.onErrorResponse(error);
		}
		if (showErrorToast) {
			Toast.makeText(getContext(), ((error instanceof TimeoutError)
							|| (error instanceof ServerError)
							|| (error instanceof NoConnectionError))
							? getNetworkErrorMessage()
							: getServerErrorMessage()
					, Toast.LENGTH_SHORT).show();
		}
	}
}
