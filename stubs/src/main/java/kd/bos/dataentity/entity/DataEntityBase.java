package kd.bos.dataentity.entity;

/** Stand-in of the host platform: a data entity with a primary key. */
public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
