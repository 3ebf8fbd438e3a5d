package app.launch;

/** Starts the gateway app: see {@link AppLauncher}. */
public class GatewayLauncher extends AppLauncher {}
