package acr.browser.lightning.view;

/**
 * Carries out the option chosen in the file-exists dialog (OptionClickListener).
 */
public class IDMDownloadListener$12$2$4 extends OptionClickListener {
    public final IDMDownloadListener$12$2 checks;

    /**
     * Options are the labels shown in the file-exists dialog; handled through the checks.
     */
    public IDMDownloadListener$12$2$4(IDMDownloadListener$12$2 checks, String[] options) {
        super(ExistingDownloadHandler.of(checks), options);
        this.checks = checks;
    }
}
