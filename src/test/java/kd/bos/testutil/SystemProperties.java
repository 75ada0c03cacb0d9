package kd.bos.testutil;

/** Puts a system property back to a saved value; a null value clears it. */
public final class SystemProperties {

    private SystemProperties() {
    }

    /**
     * Restores a value read by System.getProperty, where null means the key was unset.
     */
    public static void setOrClear(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
