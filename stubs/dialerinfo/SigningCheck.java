package dialerinfo;

/**
 * Part of the stand-in for the vendor's native library dialerinfo (see dialerinfo.c): the signing check answers
 * "not valid" until a test's own call sets it. Only tests call this; no start, setting or app class does.
 */
public final class SigningCheck {

    static {
        System.loadLibrary("dialerinfo");
    }

    private SigningCheck() {
    }

    public static native void setValidSigning(boolean valid);
}
