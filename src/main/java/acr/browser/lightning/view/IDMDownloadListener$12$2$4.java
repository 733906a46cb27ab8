package acr.browser.lightning.view;

/**
 * Carries out the option chosen in the file-exists dialog (OptionClickListener).
 */
public class IDMDownloadListener$12$2$4 extends OptionClickListener {
    public final StartCheckTask checks;

    public IDMDownloadListener$12$2$4(StartCheckTask checks, String[] options) {
        super(ExistingDownloadHandler.of(checks), options);
        this.checks = checks;
    }
}
