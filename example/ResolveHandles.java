/*
 * Does the Handle.net server's part for this plug-in, since the server program can't be had here:
 * reads a config.dct, creates the storage_class of its server_config, calls init with that table,
 * then resolves each handle on the command line as the server would, lists the served prefixes
 * and shuts the storage down.
 *
 * Start: java -cp "target/classes:target/dependency/*" example/ResolveHandles.java example/config.dct HANDLE...
 */
import net.cnri.util.StreamTable;
import net.handle.hdllib.Encoder;
import net.handle.hdllib.HandleException;
import net.handle.hdllib.HandleStorage;
import net.handle.hdllib.HandleValue;
import net.handle.hdllib.Util;

public class ResolveHandles {

    public static void main(String[] args) throws Exception {
        StreamTable config = new StreamTable();
        config.readFromFile(args[0]);
        StreamTable serverConfig = (StreamTable) config.get("server_config");
        HandleStorage storage = (HandleStorage) Class.forName(serverConfig.getStr("storage_class"))
                .getDeclaredConstructor().newInstance();
        storage.init(serverConfig);

        for (int i = 1; i < args.length; i++) {
            String handle = args[i];
            int slash = handle.lastIndexOf('/');
            String prefix = slash < 0 ? handle : handle.substring(0, slash);
            System.out.println(handle + ": prefix " + prefix + (storage.haveNA(Util.encodeString(prefix)) ? " is served" : " is not served"));
            try {
                byte[][] values = storage.getRawHandleValues(Util.encodeString(handle), null, null);
                if (values == null) {
                    System.out.println("  no values came back");
                    continue;
                }
                for (byte[] raw : values) {
                    HandleValue value = new HandleValue();
                    Encoder.decodeHandleValue(raw, 0, value);
                    System.out.println("  " + value.getIndex() + " " + value.getTypeAsString() + " " + value.getDataAsString());
                }
            } catch (HandleException e) {
                System.out.println("  refused: " + e.getMessage());
            }
        }

        storage.scanNAs(prefix -> System.out.println("scanNAs: " + Util.decodeString(prefix)));
        storage.shutdown();
    }
}
