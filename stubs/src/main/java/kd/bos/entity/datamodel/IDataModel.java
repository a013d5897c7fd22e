package kd.bos.entity.datamodel;

/** Stand-in of the host platform: the data model of a form, handed in by the caller. */
public interface IDataModel {

    Object getValue(String field, int rowIndex);
}
