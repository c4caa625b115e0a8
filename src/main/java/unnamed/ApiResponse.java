package unnamed;

/**
 * Marks a step (a fragment) whose result is handed to an ApiResultCallback.
 */
public interface ApiResponse {
}
