package kd.bos.dataentity.metadata;

/** Stand-in of the host platform: a field of an entity. */
public interface IDataEntityProperty extends IMetadata {
}
