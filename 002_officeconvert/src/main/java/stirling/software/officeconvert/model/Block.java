package stirling.software.officeconvert.model;

/** A body block of the document model: a {@link Paragraph} or a {@link Table}. */
public sealed interface Block permits Paragraph, Table {}
