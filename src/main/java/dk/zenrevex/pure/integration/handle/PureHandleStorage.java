/*
 * Serves handle lookups read-only by forwarding each one to a Pure web service and turning the
 * answer into handle values. init reads the configured prefixes from the server config, keeps them
 * for haveNA and scanNAs, and builds the PureRequester that every getRawHandleValues call goes
 * through. Each method that would change stored data throws STORAGE_RDONLY, and scanning
 * individual handles is refused, since no handle list is held locally. The requester is created in
 * init, so init must run before any lookup; shutdown releases it.
 */
package dk.zenrevex.pure.integration.handle;

import dk.zenrevex.pure.integration.handle.core.Handle;
import dk.zenrevex.pure.integration.handle.core.HandleValueType;
import dk.zenrevex.pure.integration.handle.dto.HandleConfig;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.cnri.util.StreamTable;
import net.cnri.util.StreamVector;
import net.handle.hdllib.Encoder;
import net.handle.hdllib.HandleException;
import net.handle.hdllib.HandleStorage;
import net.handle.hdllib.HandleValue;
import net.handle.hdllib.ScanCallback;
import net.handle.hdllib.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Integration is a pass through to Pure.
 * The handle requested will be send to the Pure web service portal-urls endpoint and based on the result a redirect will be put in the handle.
 * <p/>
 * Supported elements in the handle:
 * From HandleValueType - a URL and a Description can be seen.
 * All other HandleValueTypes are ignored.
 */
public class PureHandleStorage implements HandleStorage {
    private static final Logger log = LoggerFactory.getLogger(PureHandleStorage.class);
    /**
     * Filled once by init from the configured pure_handles entries; haveNA and scanNAs only read
     * it afterwards.
     */
    private Set<String> handledPrefixes = new HashSet<>();
    /**
     * Created and initialized by init and null until then, which shutdown checks for.
     */
    private PureRequester pureRequester;

    @Override
    public void checkpointDatabase() throws HandleException {
        log.trace("checkpointDatabase called - NOP");
        throw new HandleException(HandleException.STORAGE_RDONLY);
    }

    @Override
    public void createHandle(byte[] bytes, HandleValue[] handleValues) throws HandleException {
        log.trace("createHandle called - NOP");
        throw new HandleException(HandleException.STORAGE_RDONLY);
    }

    @Override
    public void deleteAllRecords() throws HandleException {
        log.trace("deleteAllRecords called - NOP");
        throw new HandleException(HandleException.STORAGE_RDONLY);
    }

    @Override
    public boolean deleteHandle(byte[] bytes) throws HandleException {
        log.trace("deleteHandle called - NOP");
        throw new HandleException(HandleException.STORAGE_RDONLY);
    }

    @Override
    public Enumeration getHandlesForNA(byte[] bytes) {
        log.trace("getHandlesForNA called with " + Util.decodeString(bytes));
        if (!haveNA(bytes)) {
            return null;
        }

        return null;
    }

    @Override
    public byte[][] getRawHandleValues(byte[] handleIdentifier, int[] indices, byte[][] types) throws HandleException {
        String handleAsString = Util.decodeString(handleIdentifier);
        log.trace("getRawHandleValues called with handle: " + handleAsString);
        // A null result means Pure returned no handle and no default redirect URL is configured.
        Handle resolvedHandle = pureRequester.resolveHandle(handleAsString);

        if (resolvedHandle == null) {
            // Returning null reports that this storage holds no values for the handle.
            return null;
        }

        // On the next line we check if both index and type array are null/empty.
        // Only when this is true all values will be returned.
        boolean allValues = ((types == null || types.length == 0) && (indices == null || indices.length == 0));
        List<HandleValue> valuesToReturn = new ArrayList<>();
        // Only URL and DESC values are taken from the resolved handle; any other types it holds
        // are never returned.
        HandleValue urlHandleValue = resolvedHandle.getHandleValue(HandleValueType.URL);
        HandleValue descHandleValue = resolvedHandle.getHandleValue(HandleValueType.DESC);
        if (urlHandleValue == null) {
            log.warn("No URL found for handle {}", handleAsString);
        }

        if (descHandleValue == null) {
            log.warn("No Desc found for handle {}", handleAsString);
        }

        // With no filter, both values are returned, URL first, and either one that is missing is
        // skipped.
        if (allValues) {
            if (urlHandleValue != null) {
                valuesToReturn.add(urlHandleValue);
            }

            if (descHandleValue != null) {
                valuesToReturn.add(descHandleValue);
            }
        } else { // Only return the values matching the requested types.
            if (types != null) {
                for (byte[] aType : types) {
                    // Requested type names are compared case-insensitively with the enum names, so
                    // "url" and "URL" both select the URL value; each repeat of a type adds the
                    // value again, and unknown types add nothing.
                    String type = Util.decodeString(aType);

                    if (type.equalsIgnoreCase(HandleValueType.URL.name()) && urlHandleValue != null) {
                        valuesToReturn.add(urlHandleValue);
                    } else if (type.equalsIgnoreCase(HandleValueType.DESC.name()) && descHandleValue != null) {
                        valuesToReturn.add(descHandleValue);
                    }
                }
            }

            if (indices != null) {
                throw new HandleException(HandleException.INTERNAL_ERROR, "IndexList handling not implemented.");
            }
        }

        // Each value is encoded into a buffer sized exactly by calcStorageSize, giving one raw
        // record per collected value in the order collected.
        byte[][] rawValues = new byte[valuesToReturn.size()][];
        for (int i = 0; i < rawValues.length; i++) {

            HandleValue value = valuesToReturn.get(i);
            rawValues[i] = new byte[Encoder.calcStorageSize(value)];
            Encoder.encodeHandleValue(rawValues[i], 0, value);
        }
        return rawValues;
    }

    @Override
    public boolean haveNA(byte[] bytes) {
        String decodeString = Util.decodeString(bytes);
        log.trace("haveNA called with {}", decodeString);
        // Exact match on the decoded prefix string, so case and any surrounding whitespace must
        // equal the configured key.
        return handledPrefixes.contains(decodeString);
    }

    @Override
    public void init(StreamTable configuration) {
        // pure_handles is expected to be a list of strings; any other type leaves the map empty,
        // so no prefix is served.
        Object pureHandleMap = configuration.get("pure_handles");
        String defaultRedirectUrl = getDefaultRedirectUrl(configuration);

        if (pureHandleMap == null) {
            throw new IllegalStateException("pure_handles must be defined in the config.dct");
        }

        Map<String, HandleConfig> handleConfigs = new HashMap<>();

        if (pureHandleMap instanceof StreamVector) {
            for (Object o : (StreamVector) pureHandleMap) {
                String config = (String) o;
                // Each entry has three or five semicolon-separated fields, the first being the
                // prefix used as the map key; a later entry with the same prefix replaces an
                // earlier one, and entries with any other field count are skipped with a warning.
                String[] split = config.split(";");

                if (split.length == 3) {
                    handleConfigs.put(split[0], new HandleConfig(split[0], split[1], split[2], null, null));
                } else if (split.length == 5) {
                    handleConfigs.put(split[0], new HandleConfig(split[0], split[1], split[2], split[3], split[4]));
                } else {
                    log.warn("Something is wrong with the config");
                }
            }
        }

        log.info("Default redirect url: " + defaultRedirectUrl);

        for (HandleConfig handleConfig : handleConfigs.values()) {
            log.info("Registered handle, prefix: " + handleConfig.getPrefix() + " url: " + handleConfig.getUrl());
        }

        handledPrefixes.addAll(handleConfigs.keySet());

        // The requester gets the finished map and default URL before initialize, which builds the
        // parser and HTTP client that resolveHandle needs.
        pureRequester = new PureRequester();
        pureRequester.setHandleConfigs(handleConfigs);
        pureRequester.setDefaultRedirectUrl(defaultRedirectUrl);
        pureRequester.initialize();
    }

    private String getDefaultRedirectUrl(StreamTable configuration) {
        // When the setting is absent the requester gets null, and unresolved handles then get no
        // default redirect.
        String defaultRedirectUrl = configuration.getStr("pure_support_defaultredirecturl");
        defaultRedirectUrl = correctUrl(defaultRedirectUrl);
        return defaultRedirectUrl;
    }

    /**
     * @param defaultRedirectUrl url to be corrected
     * @return Default url without the last "/"
     */
    public String correctUrl(String defaultRedirectUrl) {
        // Only one trailing slash is removed, because lastIndexOf finds the final character:
        // "base/" becomes "base" and "base//" becomes "base/". Null passes through unchanged.
        if (defaultRedirectUrl != null && defaultRedirectUrl.endsWith("/")) {
            defaultRedirectUrl = defaultRedirectUrl.substring(0, defaultRedirectUrl.lastIndexOf("/"));
        }
        return defaultRedirectUrl;
    }

    @Override
    public void scanHandles(ScanCallback scanCallback) throws HandleException {
        log.trace("scanHandles called - NOP");
        throw new HandleException(HandleException.INTERNAL_ERROR, "Scanning not implemented.");
    }

    @Override
    public void scanNAs(ScanCallback scanCallback) throws HandleException {
        log.trace("scanNAs called");

        // Reports each configured prefix as a naming authority held by this storage.
        for (String NA : handledPrefixes) {
            scanCallback.scanHandle(Util.encodeString(NA));
        }
    }

    @Override
    public void setHaveNA(byte[] bytes, boolean b) throws HandleException {
        log.trace("scanHandles called - NOP");
        throw new HandleException(HandleException.STORAGE_RDONLY);
    }

    @Override
    public void shutdown() {
        log.info("shutdown called");

        // Guarded because init may not have run, or may have failed before the requester was
        // created.
        if (pureRequester != null) {
            pureRequester.shutdown();
        }
    }

    @Override
    public void updateValue(byte[] bytes, HandleValue[] handleValues) throws HandleException {
        log.trace("updateValue called - NOP");
        throw new HandleException(HandleException.STORAGE_RDONLY);
    }


}
