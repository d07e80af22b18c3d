// Stand-in for the phone service: ServiceManager "phone" with the phone-side control transaction
// that this product's hook adds inside the phone process on a device. It answers
// CellProtocol.CONTROL from its own state; its build is CellBuild.ID unless the system property
// phone.build names another. Every other service stays Robolectric's.
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class PhoneService extends ShadowServiceManager {
    static Binder phone;

    @Implementation
    protected static synchronized IBinder checkService(String name) {
        if (!"phone".equals(name)) return ShadowServiceManager.checkService(name);
        if (phone == null) phone = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                if (code != CellProtocol.CONTROL) return super.onTransact(code, data, reply, flags);
                data.enforceInterface(CellProtocol.TOKEN);
                int command = data.readInt();
                String requestId = data.readString();
                data.readString(); data.readInt(); // expected build and protocol
                try {
                    String json = new JSONObject().put("active", true).put("protocol", 2)
                            .put("build", System.getProperty("phone.build", CellBuild.ID))
                            .put("command", command).put("requestId", requestId).toString();
                    reply.writeNoException();
                    reply.writeString(json);
                } catch (JSONException e) { throw new IllegalStateException(e); }
                return true;
            }
        };
        return phone;
    }
}
