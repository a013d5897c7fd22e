package kd.bos.form;

/** Stand-in of the host platform: the page cache of a form, handed in by the caller. */
public interface IPageCache {

    String get(String key);
}
