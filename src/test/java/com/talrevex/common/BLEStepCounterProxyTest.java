/*
 * Walks the step-counter proxy through its whole life on Robolectric's Bluetooth shadows: init
 * with an enable request, scanning, selecting, syncing and resetting, a lost and regained
 * connection, and deinit. The native callbacks are shadowed into a list of strings. seen plays one
 * scan result. For a named device it then adds a GATT service carrying the step characteristic and
 * reports the connection, so the proxy can discover services on it.
 */
package com.talrevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.content.pm.PackageManager;
import android.os.Looper;
import com.talrevex.spacecc.GameActivity;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BLEStepCounterProxyTest.Natives.class)
public class BLEStepCounterProxyTest {
	@Implements(BLEStepCounterProxy.class)
	public static class Natives {
		/**
		 * Static, shared with the test, and cleared before each stretch that is checked.
		 */
		static List<String> calls = new ArrayList<>();
		@Implementation protected void JNIonSystemStateChanged(boolean s, boolean p) { calls.add("state " + s + " " + p); }
		@Implementation protected void JNIonDeviceDiscovered(String id, String name) { calls.add("found " + id + " " + name); }
		@Implementation protected void JNIonStepCountChanged(String id, int n) { calls.add("count " + id + " " + n); }
	}

	static final UUID SERVICE = UUID.fromString("D30F18FE-C5A4-4487-97E1-96685ADD0C6F");
	static final UUID STEPS = UUID.fromString("4D612AFE-7877-656C-6C00-477569646572");

	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * The proxy must open no GATT connection for a device without a name. For a named one, the
	 * latest connection gets the given service.
	 */
	BluetoothGatt seen(BluetoothAdapter.LeScanCallback scan, String address, String name, UUID service) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		ShadowBluetoothDevice sd = shadowOf(device);
		sd.setName(name);
		scan.onLeScan(device, -50, new byte[0]);
		shadowOf(Looper.getMainLooper()).idle();
		if (name == null) {
			assertTrue(sd.getBluetoothGatts().isEmpty());
			return null;
		}
		BluetoothGatt gatt = sd.getBluetoothGatts().get(sd.getBluetoothGatts().size() - 1);
		BluetoothGattService gs = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		gs.addCharacteristic(new BluetoothGattCharacteristic(STEPS, BluetoothGattCharacteristic.PROPERTY_READ
				| BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ));
		shadowOf(gatt).addDiscoverableService(gs);
		// The connection is reported through the callback the proxy registered, as the Bluetooth
		// stack would.
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		return gatt;
	}

	@Test
	public void initScanSyncResetDeinit() throws Exception {
		ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
		Field f = GameActivity.class.getDeclaredField("mBLEStepCounterProxy");
		f.setAccessible(true);
		BLEStepCounterProxy ble = (BLEStepCounterProxy) f.get(c.get());
		PackageManager pm = c.get().getPackageManager();

		// Without the Bluetooth LE feature, both Init and scanning fail.
		assertFalse(ble.Init());
		assertFalse(ble.ScanDevices());
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(adapter).setEnabled(false);
		assertTrue(ble.Init());
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(c.get()).getNextStartedActivityForResult().intent.getAction());
		shadowOf(adapter).setEnabled(true);
		// After the OK result (-1 is RESULT_OK), the list holds false false, then true true.
		shadowOf(c.get()).receiveResult(new android.content.Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), -1, null);
		assertEquals(Arrays.asList("state false false", "state true true"), Natives.calls);

		Natives.calls.clear();
		assertTrue(ble.ScanDevices());
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
		BluetoothGatt gatt = seen(scan, "00:11:22:33:44:01", "Band", SERVICE);
		// Only devices with the step service count: the watch offers another service, and the
		// unnamed device is never connected.
		seen(scan, "00:11:22:33:44:02", "Watch", UUID.randomUUID());
		seen(scan, "00:11:22:33:44:03", null, SERVICE);
		assertTrue(ble.ScanDevices());
		assertFalse(ble.SelectDevice("00:11:22:33:44:02"));
		assertTrue(ble.SelectDevice("00:11:22:33:44:01"));
		// The test expects 300 from these bytes, that is 0x01 * 256 + 0x2C from the last two; the
		// leading 0 and 7 do not show in the count.
		gatt.getService(SERVICE).getCharacteristic(STEPS).setValue(new byte[] {0, 7, 1, 0x2C});
		assertTrue(ble.SyncStepCount());
		assertTrue(ble.ResetStepCount());
		shadowOf(Looper.getMainLooper()).idle();
		// A reset writes four zero bytes to the characteristic.
		assertArrayEquals(new byte[4], shadowOf(gatt).getLatestWrittenBytes());
		// The second ScanDevices reports the band again; the watch and the unnamed device never
		// appear.
		assertEquals(Arrays.asList("found 00:11:22:33:44:01 Band", "found 00:11:22:33:44:01 Band", "count 00:11:22:33:44:01 300"), Natives.calls);

		// the band goes out of range, then comes back
		shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		// A disconnect closes the connection and makes the device unselectable.
		assertTrue(shadowOf(gatt).isClosed());
		assertFalse(ble.SelectDevice("00:11:22:33:44:01"));
		Natives.calls.clear();
		assertTrue(ble.ScanDevices());
		// A new scan reports nothing until the band is seen again.
		assertTrue(Natives.calls.isEmpty());
		gatt = seen(scan, "00:11:22:33:44:01", "Band", SERVICE);
		assertEquals(Arrays.asList("found 00:11:22:33:44:01 Band"), Natives.calls);
		assertTrue(ble.SelectDevice("00:11:22:33:44:01"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Within 10 s of looper time the scan has stopped.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		assertTrue(ble.SyncStepCount());
		ble.Deinit();
		shadowOf(Looper.getMainLooper()).idle();
		// Deinit closes the connection, after which selecting fails.
		assertTrue(shadowOf(gatt).isClosed());
		assertFalse(ble.SelectDevice("00:11:22:33:44:01"));
	}
}
