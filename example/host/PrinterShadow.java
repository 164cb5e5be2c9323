// Stands in for the Bluetooth printer: Robolectric hands out one shared socket with no device for
// every RFCOMM request; here each request gets a socket of its own, bound to the device it was
// asked of, as on a phone. What the plugin writes comes out of that socket's output stream sink.
package host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(BluetoothDevice.class)
public class PrinterShadow extends ShadowBluetoothDevice {
    /** Every socket handed out, oldest first. */
    static final List<BluetoothSocket> sockets = new CopyOnWriteArrayList<>();

    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setField(socket, "mDevice", device);
        sockets.add(socket);
        return socket;
    }
}
