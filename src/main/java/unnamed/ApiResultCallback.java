/*
 * Callback that receives an ApiResponse with the caller's integer request code and a string map of
 * extras.
 */
package unnamed;

import java.util.Map;

public interface ApiResultCallback {
    void onResponse(ApiResponse response, int requestCode, Map<String,String> extras);
}
