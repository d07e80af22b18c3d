/*
 * Performs one binder transaction against the phone system service, found reflectively through
 * ServiceManager.checkService. It returns the JSON reply only if the reply reports active,
 * protocol 2 and this build's CellBuild.ID. main issues command 0 and prints the accepted reply.
 */
import android.os.IBinder;
import android.os.Parcel;

import org.json.JSONObject;

// Calls the control transaction on the phone service and checks the reported build.
final class CellProtocol {
    static final String TOKEN = "su.dsr.f515usbwwan.CELL.v2";
    static final int CONTROL = 5718833;

    static JSONObject call(int command, String requestId, String
            expectedBuild, int protocol) throws Exception {
        IBinder phone = (IBinder) Class.forName(
                "android.os.ServiceManager").getMethod("checkService",
                String.class).invoke(null, "phone");
        if (phone == null) throw new IllegalStateException("phone-unavailable");
        Parcel in = Parcel.obtain(), out = Parcel.obtain();
        try {
            // The order of the token and the four request fields must match what the service
            // reads.
            in.writeInterfaceToken(TOKEN);
            in.writeInt(command); in.writeString(requestId);
            in.writeString(expectedBuild); in.writeInt(protocol);
            // A false return from transact and a reply that fails the checks below both surface as
            // phone-not-ready.
            if (!phone.transact(CONTROL, in, out, 0))
                throw new IllegalStateException("phone-not-ready");
            // readException rethrows any exception the service wrote before its reply string.
            out.readException();
            JSONObject hook = new JSONObject(out.readString());
            if (!hook.optBoolean("active") || hook.optInt("protocol") != 2
                    || !CellBuild.ID.equals(hook.optString("build")))
                throw new IllegalStateException("phone-not-ready");
            return hook;
        } finally { in.recycle(); out.recycle(); }
    }

    public static void main(String[] args) throws Exception {
        System.out.println(call(0, "", "", 0).toString());
    }
}
