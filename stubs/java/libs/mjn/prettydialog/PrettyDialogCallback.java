// Stand-in for the pretty-dialog library's button callback: written from the app's calls only.
package libs.mjn.prettydialog;

public interface PrettyDialogCallback {
    void onClick();
}
