/*
 * Sends the same JSON-answering request as ApiRequest, but with a multipart/form-data body.
 * createRequest returns a MultipartBodyRequest whose getFiles reads the files field only when the
 * body is built, so setFiles just has to run before the request is sent. getBody writes each file
 * and then each form parameter as a part between boundary lines, and getBodyContentType names that
 * same boundary.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MultipartRequest extends ApiRequest {
    public MultipartRequest(Context context) {
        super(context);
    }

    /**
     * Made once when the class loads and shared by every request; the body and the content type
     * header must carry this same value for the parts to be split.
     */
    private static final String boundary = UUID.randomUUID().toString();

    class MultipartBodyRequest extends ApiListenerRequest {
        public MultipartBodyRequest(int method, String url, Response.Listener<JsonObject> listener,
                Response.ErrorListener errorLis) {
            super(method, url, listener, errorLis);
            // The timeout is 120000 ms with one retry and a backoff multiplier of 1.0, so the
            // retry also gets 120 s.
            setRetryPolicy(new DefaultRetryPolicy(120000,
                    1, 1.0f));
        }

        public List<MultipartPart> getFiles() {
            // Returns no files by default; createRequest overrides this, and getBody treats null
            // as an empty list.
            return null;
        }

        @Override public byte[] getBody() {
            //将参数和文件一起处理成 multipart 的各部分，参数以 text/plain 追加在文件之后
            List<MultipartPart> parts = getFiles();
            if (parts == null) {
                parts = new ArrayList<>();
            }
            Map<String, String> params = getParams();
            byte[] body = null;
            try {
                if (params != null && !params.isEmpty()) {
                    for (Map.Entry<String, String> entry
                            : params.entrySet()) {
                        MultipartPart part = new MultipartPart();
                        part.name = entry.getKey();
                        // Values use the request's params encoding, the same one named in each
                        // part's charset.
                        part.data = entry.getValue().getBytes(getParamsEncoding());
                        part.contentType = "text/plain";
                        parts.add(part);
                    }
                }
                StringBuilder sb = new StringBuilder();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                for (MultipartPart part : parts) {
                    // For example, a part is written as --boundary CRLF, Content-Disposition:
                    // form-data; name="avatar"; filename="a.png"; CRLF, Content-Type: image/png;
                    // charset=UTF-8 CRLF, a blank line, then the bytes and CRLF. The name,
                    // filename and Content-Type pieces are left out when empty.
                    sb.append("--").append(boundary).append("\r\n");
                    sb.append("Content-Disposition: form-data;");
                    if (!TextUtils.isEmpty(part.name)) {
                        sb.append(" name=\"").append(part.name).append("\";");
                    }
                    if (!TextUtils.isEmpty(part.fileName)) {
                        sb.append(" filename=\"").append(part.fileName).append("\";");
                    }
                    sb.append("\r\n");
                    if (!TextUtils.isEmpty(part.contentType)) {
                        sb.append("Content-Type: ").append(part.contentType).append("; charset=").append(
                                getParamsEncoding()).append("\r\n");
                    }
                    sb.append("\r\n");
                    bos.write(sb.toString().getBytes(getParamsEncoding()));
                    if (part.data != null) {
                        bos.write(part.data);
                        bos.write("\r\n".getBytes(getParamsEncoding()));
                    }
                    // The builder is emptied so the next part's headers do not repeat this one's.
                    sb.delete(0, sb.length());
                }
                sb.append("--").append(boundary).append("--");
                bos.write(sb.toString().getBytes(getParamsEncoding()));
                body = bos.toByteArray();
            } catch (IOException e) {
                // After an I/O failure, body stays null and getBody returns null.
                e.printStackTrace();
            }
            return body;
        }

        @Override public String getBodyContentType() {
            return "multipart/form-data; boundary=" + boundary;
        }
    }

    @Override protected BuiltRequest<JsonObject> createRequest(int method, String url) {
        // The anonymous subclass reads the outer files field each time getBody runs.
        return new MultipartBodyRequest(method, url, this, this) {
            @Override public List<MultipartPart> getFiles() {
                return files;
            }
        };
    }

    private List<MultipartPart> files;
    public MultipartRequest setFiles(List<MultipartPart> files) {
        this.files = files;
        return this;
    }
}
