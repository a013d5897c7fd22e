package kd.bos.basedataref;

/** Stand-in of the host platform: a reference check request (no member is used). */
public class BaseDataCheckRefrence {
}
