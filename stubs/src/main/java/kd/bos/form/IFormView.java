package kd.bos.form;

/** Stand-in of the host platform: the view of a form, handed in by the caller. */
public interface IFormView {

    Object getService(Class<?> type);

    void showSuccessNotification(String message);
}
