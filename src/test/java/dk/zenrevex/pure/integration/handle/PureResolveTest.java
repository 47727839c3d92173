/*
 * Resolves handles end to end against two PureStub servers, one of which also demands Basic auth.
 * Each test starts a storage pointing at them, asks getRawHandleValues for a handle and decodes
 * each raw value into an "index TYPE data" string. The tests cover type filtering, refusal of
 * indices, concurrent lookups, and the default-redirect fallback used when Pure gives nothing or
 * refuses. They also cover the error for a prefix that is not configured.
 */
package dk.zenrevex.pure.integration.handle;

import static dk.zenrevex.pure.integration.handle.PureHandleStorageTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.handle.hdllib.Encoder;
import net.handle.hdllib.HandleException;
import net.handle.hdllib.HandleValue;
import net.handle.hdllib.Util;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pure.PureStub;

class PureResolveTest {
    private static final String DEFAULT = "pure_support_defaultredirecturl = \"https://default.example.org/\" ";
    private static HttpServer pure;
    private static HttpServer pureWithAuth;

    @BeforeAll
    static void startPure() throws Exception {
        // Port 0 lets the system pick a free port, which entry reads back. With null credentials
        // the stub checks only the apiKey.
        pure = PureStub.start(0, "key", Paths.get("stubs/pure-data.txt"), null, null);
        pureWithAuth = PureStub.start(0, "key", Paths.get("stubs/pure-data.txt"), "user", "pass");
    }

    @AfterAll
    static void stopPure() {
        pure.stop(0);
        pureWithAuth.stop(0);
    }

    private static String entry(String prefix, HttpServer server, String credentials) {
        return "\"" + prefix + ";http://127.0.0.1:" + server.getAddress().getPort() + "/ws/api;key" + credentials + "\" ";
    }

    private static List<String> resolve(PureHandleStorage storage, String handle, int[] indices, String... types) throws HandleException {
        // With no types this is a zero-length array, not null, and all values come back.
        byte[][] typeBytes = new byte[types.length][];
        for (int i = 0; i < types.length; i++) {
            typeBytes[i] = Util.encodeString(types[i]);
        }
        byte[][] raw = storage.getRawHandleValues(Util.encodeString(handle), indices, typeBytes);
        // A null result means no values at all, kept apart from an empty list so tests can assert
        // it.
        if (raw == null) {
            return null;
        }
        List<String> values = new ArrayList<>();
        for (byte[] bytes : raw) {
            HandleValue value = new HandleValue();
            Encoder.decodeHandleValue(bytes, 0, value);
            values.add(value.getIndex() + " " + value.getTypeAsString() + " " + value.getDataAsString());
        }
        return values;
    }

    @Test
    void knownHandleGivesUrlAndDescription() throws Exception {
        PureHandleStorage storage = start(DEFAULT + "pure_handles = ( " + entry("123456789", pure, "") + ")");

        assertEquals(List.of("1 URL https://portal.example.org/en/publications/abc", "2 DESC Title of the publication"),
                resolve(storage, "123456789/abc", null));
        // The UUID is given in upper case and the URL comes back in lower case. Only URL is asked
        // for, so DESC is left out.
        assertEquals(List.of("1 URL https://portal.example.org/en/publications/5f0e8c2a-3b1d-4e6f-9a7b-0c2d4e6f8a1b"),
                resolve(storage, "123456789/5F0E8C2A-3B1D-4E6F-9A7B-0C2D4E6F8A1B", null, "URL"));
        storage.shutdown();
    }

    @Test
    void concurrentLookupsEachGetTheirValues() throws Exception {
        PureHandleStorage storage = start("pure_handles = ( " + entry("123456789", pure, "") + ")");
        ExecutorService workers = Executors.newFixedThreadPool(8);
        Callable<List<String>> lookup = () -> resolve(storage, "123456789/abc", null, "URL");
        // 400 identical lookups on 8 threads. Each must see exactly its own single URL value, so
        // concurrent requests must not mix results.
        List<Future<List<String>>> results = workers.invokeAll(Collections.nCopies(400, lookup));

        for (Future<List<String>> result : results) {
            assertEquals(List.of("1 URL https://portal.example.org/en/publications/abc"), result.get());
        }
        workers.shutdown();
        storage.shutdown();
    }

    @Test
    void typesSelectValuesAndIndicesAreRefused() throws Exception {
        PureHandleStorage storage = start("pure_handles = ( " + entry("123456789", pure, "") + ")");

        // Type names match regardless of case: "url" selects URL, and "Desc" selects DESC.
        assertEquals(List.of("1 URL https://portal.example.org/en/publications/abc"), resolve(storage, "123456789/abc", null, "url"));
        // HS_ADMIN is not served, so it adds nothing beside DESC.
        assertEquals(List.of("2 DESC Title of the publication"), resolve(storage, "123456789/abc", null, "Desc", "HS_ADMIN"));
        // Any index request is refused, even index 1, which exists.
        assertThrows(HandleException.class, () -> resolve(storage, "123456789/abc", new int[] {1}));
        storage.shutdown();
    }

    @Test
    void basicAuthIsSentOnlyForEntriesWithCredentials() throws Exception {
        PureHandleStorage withCredentials = start(DEFAULT + "pure_handles = ( " + entry("987654321", pureWithAuth, ";user;pass") + ")");
        // This entry has no credentials, so the auth-requiring stub answers 401, and the storage
        // then falls back to the default redirect.
        PureHandleStorage without = start(DEFAULT + "pure_handles = ( " + entry("987654321", pureWithAuth, "") + ")");

        // The stub escapes & and < in the description, and XML parsing restores them, so the text
        // arrives unchanged.
        assertEquals(List.of("1 URL https://research.example.org/en/datasets/xyz", "2 DESC Measurements & <raw> data"),
                resolve(withCredentials, "987654321/xyz", null));
        assertEquals(List.of("1 URL https://default.example.org/987654321/xyz", "2 DESC Default url for handle: 987654321/xyz"),
                resolve(without, "987654321/xyz", null));
        withCredentials.shutdown();
        without.shutdown();
    }

    @Test
    void unknownHandleFallsBackToDefaultRedirectOrNothing() throws Exception {
        PureHandleStorage withDefault = start(DEFAULT + "pure_handles = ( " + entry("123456789", pure, "") + ")");
        PureHandleStorage withoutDefault = start("pure_handles = ( " + entry("123456789", pure, "") + ")");

        assertEquals(List.of("1 URL https://default.example.org/123456789/missing", "2 DESC Default url for handle: 123456789/missing"),
                resolve(withDefault, "123456789/missing", null));
        // With no default redirect configured, an unknown handle yields no values rather than an
        // error.
        assertNull(resolve(withoutDefault, "123456789/missing", null));
        withDefault.shutdown();
        withoutDefault.shutdown();
    }

    @Test
    void unconfiguredPrefixIsRefused() throws Exception {
        PureHandleStorage storage = start(DEFAULT + "pure_handles = ( " + entry("123456789", pure, "") + ")");

        // Prefix 555 has no pure_handles entry, so lookup throws CONFIGURATION_ERROR, even though
        // a default redirect is set.
        assertEquals(HandleException.CONFIGURATION_ERROR, assertThrows(HandleException.class, () -> resolve(storage, "555/abc", null)).getCode());
        storage.shutdown();
    }
}
