package dk.zenrevex.pure.integration.handle.core;

/**
 * The handle value types this storage answers with; each name is the handle value type itself.
 */
public enum HandleValueType {
    URL,
    DESC
}
