// Stand-in for Android's app_process, started by stubs/app_process: runs CLASS's main inside
// Robolectric's Android runtime (sdk 35), as the process's real uid, with the phone service
// stand-in (PhoneService). The program's own exit code stays; an exception out of main exits 1.
import com.sun.security.auth.module.UnixSystem;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = PhoneService.class)
public class AppProcess {
    // The arguments cross into the sandbox as a property: it loads its own copy of this class.
    static final String ARGS = "app_process.args";

    public static void main(String[] args) {
        if (args.length == 0) throw new IllegalArgumentException("app_process CLASS [ARGS...]");
        System.setProperty(ARGS, String.join("\0", args));
        Result r = new JUnitCore().run(Request.method(AppProcess.class, "run"));
        for (Failure f : r.getFailures()) System.err.print(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] a = System.getProperty(ARGS).split("\0", -1);
        ShadowProcess.setUid((int) new UnixSystem().getUid());
        try {
            Class.forName(a[0]).getMethod("main", String[].class)
                    .invoke(null, (Object) Arrays.copyOfRange(a, 1, a.length));
        } catch (InvocationTargetException e) {
            System.err.print("Exception in thread \"main\" ");
            e.getCause().printStackTrace();
            System.exit(1);
        }
    }
}
