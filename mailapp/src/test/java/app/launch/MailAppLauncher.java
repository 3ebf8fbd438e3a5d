package app.launch;

/** Starts the mail-alert app: see {@link AppLauncher}. */
public class MailAppLauncher extends AppLauncher {}
