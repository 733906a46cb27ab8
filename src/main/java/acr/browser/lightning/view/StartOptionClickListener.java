package acr.browser.lightning.view;

/**
 * Carries out the option chosen in the file-exists dialog (OptionClickListener).
 */
public class StartOptionClickListener extends OptionClickListener {
    public final StartCheckTask checks;

    public StartOptionClickListener(StartCheckTask checks, String[] options) {
        super(ExistingDownloadHandler.of(checks), options);
        this.checks = checks;
    }
}
