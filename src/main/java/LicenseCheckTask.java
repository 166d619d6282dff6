/**
 * Runnable that calls Main.checkLicense on the licence thread Main creates.
 */
final class LicenseCheckTask implements Runnable {

    public final void run() {
    	Main.instance.checkLicense();
    }

    LicenseCheckTask(Main ml) {
    }
}
