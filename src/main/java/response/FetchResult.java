package response;

/**
 * The body of a fetched config.
 */
public class FetchResult {
    /**
     * Held exactly as read; nothing here checks that it is JSON.
     */
    public String body;

    public FetchResult(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
