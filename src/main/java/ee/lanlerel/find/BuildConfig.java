package ee.lanlerel.find;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
