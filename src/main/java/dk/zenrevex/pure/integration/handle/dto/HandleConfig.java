package dk.zenrevex.pure.integration.handle.dto;

/**
 * One pure_handles entry: the prefix, the Pure web service url, its apiKey and, optionally, the
 * username and password sent as Basic auth.
 */
public class HandleConfig {
    private final String prefix;
    private final String url;
    private final String apiKey;
    private final String username;
    private final String password;

    public HandleConfig(String prefix, String url, String apiKey, String username, String password) {
        this.prefix = prefix;
        this.url = url;
        this.apiKey = apiKey;
        this.username = username;
        this.password = password;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getUrl() {
        return url;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
