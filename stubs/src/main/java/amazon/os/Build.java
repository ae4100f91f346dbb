// Stand-in for the vendor platform class amazon.os.Build, which can't be had: fields the app reads only.
package amazon.os;

public final class Build {
    public static final String SERIAL = android.os.Build.SERIAL;
    public static final String DEVICE = android.os.Build.DEVICE;

    private Build() {
    }
}
