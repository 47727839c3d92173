/*
 * Tests startup and the read-only contract of PureHandleStorage, building its settings in
 * config.dct syntax the way the server passes its server_config table to init. The tests check
 * which pure_handles entries become served prefixes, that haveNA and scanNAs agree, that a table
 * without pure_handles fails to start, and that every write operation throws STORAGE_RDONLY.
 */
package dk.zenrevex.pure.integration.handle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import net.cnri.util.StreamTable;
import net.handle.hdllib.HandleException;
import net.handle.hdllib.Util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class PureHandleStorageTest {

    /** Starts the storage as the server does, with the server_config settings given in config.dct syntax. */
    static PureHandleStorage start(String settings) throws Exception {
        StreamTable config = new StreamTable();
        // Wrapping the settings in braces makes readFrom parse them as one table, the same shape
        // as server_config.
        config.readFrom("{ " + settings + " }");
        PureHandleStorage storage = new PureHandleStorage();
        storage.init(config);
        return storage;
    }

    @Test
    void configuredPrefixesAreServedAndScanned() throws Exception {
        // Entry 222 also carries username and password; entry 333 has only a prefix and url, no
        // apiKey.
        PureHandleStorage storage = start("pure_handles = ( \"111;http://localhost/ws;key\" \"222;http://localhost/ws;key;user;pass\" \"333;http://localhost/ws\" )");

        assertTrue(storage.haveNA(Util.encodeString("111")));
        assertTrue(storage.haveNA(Util.encodeString("222")));
        // An entry with only two fields, like 333, does not make its prefix served.
        assertFalse(storage.haveNA(Util.encodeString("333")));
        assertFalse(storage.haveNA(Util.encodeString("444")));

        Set<String> scanned = new HashSet<>();
        storage.scanNAs(na -> scanned.add(Util.decodeString(na)));
        // scanNAs reports exactly the served prefixes, not the skipped 333.
        assertEquals(Set.of("111", "222"), scanned);
        storage.shutdown();
    }

    @Test
    void startFailsWithoutPureHandles() {
        // An empty table has no pure_handles, so init throws instead of starting with nothing to
        // serve.
        assertThrows(IllegalStateException.class, () -> new PureHandleStorage().init(new StreamTable()));
    }

    @Test
    void writesAreRefusedAsReadOnly() throws Exception {
        PureHandleStorage storage = start("pure_handles = ( \"111;http://localhost/ws;key\" )");
        byte[] handle = Util.encodeString("111/abc");
        // Null values and records are passed because each write must be refused whatever its
        // arguments.
        Executable[] writes = {
                () -> storage.createHandle(handle, null),
                () -> storage.updateValue(handle, null),
                () -> storage.deleteHandle(handle),
                () -> storage.setHaveNA(handle, true),
                storage::deleteAllRecords,
                storage::checkpointDatabase};
        for (Executable write : writes) {
            assertEquals(HandleException.STORAGE_RDONLY, assertThrows(HandleException.class, write).getCode());
        }
        storage.shutdown();
    }
}
