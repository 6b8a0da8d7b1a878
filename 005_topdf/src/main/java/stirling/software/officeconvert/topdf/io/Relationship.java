package stirling.software.officeconvert.topdf.io;

/**
 * One relationship of an OPC package part: its id, type URI and raw target, the package part the
 * target resolves to (null for an external target) and whether the target is external.
 */
public record Relationship(String id, String type, String target, String part, boolean external) {}
