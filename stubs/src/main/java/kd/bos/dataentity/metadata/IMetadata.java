package kd.bos.dataentity.metadata;

/** Stand-in of the host platform: a named piece of metadata. */
public interface IMetadata {
    String getName();
}
