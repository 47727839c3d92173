package dk.zenrevex.pure.integration.handle.core;

import net.handle.hdllib.HandleValue;

/**
 * A handle record as resolved from Pure: a URL at index 1 and a description at index 2.
 */
public class Handle {
    private String url;
    private String description;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the value of the given type, or null when it was never set
     */
    public HandleValue getHandleValue(HandleValueType type) {
        String data = type == HandleValueType.URL ? url : description;

        if (data == null) {
            return null;
        }
        return new HandleValue(type == HandleValueType.URL ? 1 : 2, type.name(), data);
    }
}
