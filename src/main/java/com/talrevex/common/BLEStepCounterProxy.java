/*
 * Finds Bluetooth LE devices that expose one given GATT service and characteristic, connects to
 * them, and passes their state, the device list and counter readings to native code through the
 * JNI methods. Init gets the adapter and reports whether LE is supported and powered. ScanDevices
 * runs a ten-second LE scan whose callback posts a connect for each new named device, and the GATT
 * callback keeps only devices carrying the characteristic in mSensorTagGatts. SelectDevice picks
 * one of those as mCurrentGatt, which SyncStepCount reads and ResetStepCount overwrites with
 * zeros. Deinit closes the tracked connections and resets the lists, selection, adapter and flags.
 */
package com.talrevex.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

public class BLEStepCounterProxy
{
	////////////////////////////////////////////////////////
	// Define
	public final String TAG = "BLE";
	
	/**
	 * Request code for the enable-Bluetooth prompt; the host activity must pass its results to
	 * onActivityResult, which matches on this value.
	 */
	public final int REQUEST_ENABLE_BT = 20001;
	
	/**
	 * A device is kept only if it has this service with the characteristic below; the same pair is
	 * used for the read and for the zeroing write.
	 */
	public final UUID MAXWELL_SERVICE_UUID = UUID.fromString("D30F18FE-C5A4-4487-97E1-96685ADD0C6F");
	public final UUID MAXWELL_CHARACTER_UUID = UUID.fromString("4D612AFE-7877-656C-6C00-477569646572");
	
	////////////////////////////////////////////////////////
	// Member Variables
	private BluetoothAdapter mBluetoothAdapter = null;
	
	private Activity mContext;
	/**
	 * Bound to the looper of the thread that builds the proxy, so posted connects, reads, writes
	 * and the scan timeout all run on that thread.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Set in Init when the adapter is already enabled and refreshed in onActivityResult;
	 * ScanDevices refuses to run while it is false.
	 */
	private boolean mIsBLEPowerOn;
	private boolean mIsBLESupported;
	
	/**
	 * True from the start of a scan until the ten-second timer runs or Deinit; keeps repeat
	 * ScanDevices calls from queueing more timers.
	 */
	private boolean mIsScanning;
	
	/**
	 * Connections that passed service discovery; only these are reported to native code and can be
	 * selected.
	 */
	private ArrayList<BluetoothGatt> mSensorTagGatts = new ArrayList<BluetoothGatt>();
	private ArrayList<BluetoothDevice> mScannedDevices = new ArrayList<BluetoothDevice>();
	
	/**
	 * Connection chosen by SelectDevice; null before any selection and after Deinit, which makes
	 * the sync and reset calls return false.
	 */
	private BluetoothGatt mCurrentGatt = null;
	
	////////////////////////////////////////////////////////
	// Constructor
	public BLEStepCounterProxy(Activity context)
	{
		// Both callbacks stay null below API 18, where the block below does not create them.
		mLeScanCallback = null;
		mGattCallback = null;
		
		mContext = context;
		
		mIsBLEPowerOn = false;
		mIsBLESupported = false;
		mIsScanning = false;
		
		// Called before any callback exists, so it comes before every other JNI call this object
		// makes.
		JNIInit();
		
		// The BLE callbacks need API level 18 or higher.
		if (Build.VERSION.SDK_INT >= 18) {
			
		    mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		    	@Override
		    	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		    		// Unnamed devices and devices already seen are skipped. A device leaves
		    		// mScannedDevices only when its tracked connection closes, or in Deinit, so
		    		// any other device gets at most one connect attempt between Init and Deinit.
		    		if(device.getName()!=null && !mScannedDevices.contains(device))
		    		{
		    			mScannedDevices.add(device);
		    			// The connect is posted rather than made inside the scan callback, so
		    			// connectGatt runs on the handler's thread.
		    			mHandler.post(new ConnectRunnable(device));
		    		}
		    		Log.w (TAG, "onLeScan received, device:" + device.getName());
		        }
		    };

		    mGattCallback = new BluetoothGattCallback()
		    {
		    	@Override
			    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
			    {
			    	// Discovery results arrive in onServicesDiscovered, which decides whether the
			    	// device is kept.
			    	if(newState == BluetoothProfile.STATE_CONNECTED)
			    		gatt.discoverServices();
			    	else if(newState == BluetoothProfile.STATE_DISCONNECTED)
			    	{
			    		// After close the gatt object is released and must not be used again.
			    		gatt.disconnect();
			    		gatt.close();
			    		// A tracked device that drops out is forgotten, so a later scan connects it again.
			    		if(mSensorTagGatts.remove(gatt))
			    			mScannedDevices.remove(gatt.getDevice());
			    	}
			    	Log.w (TAG, "onConnectionStateChange received. state:"+status+ " newState:"+newState);
			    }
		    	
		    	@Override
			    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			    	// A failed discovery, or a device lacking the service or characteristic, is
			    	// disconnected.
			    	if(status == BluetoothGatt.GATT_SUCCESS)
			    	{
			    		BluetoothGattService gs = gatt.getService(MAXWELL_SERVICE_UUID);
			    		if(gs!=null)
			    		{
			    			BluetoothGattCharacteristic gc = gs.getCharacteristic(MAXWELL_CHARACTER_UUID);
			    			if(gc!=null)
			    			{
			    				// The contains check stops duplicate entries and notifies native
			    				// code only the first time a connection is added.
			    				if(!mSensorTagGatts.contains(gatt))
					    		{
					    			mSensorTagGatts.add(gatt);
					    			BluetoothDevice device = gatt.getDevice();
					    			JNIonDeviceDiscovered(device.getAddress(), device.getName());
					    			Log.w (TAG, "SensorTag found! device:"+device.getName());
					    		}
			    			}
			    			else
			    				gatt.disconnect();
			    		}
			    		else
			    			gatt.disconnect();
			    	}
			    	else
			    		gatt.disconnect();
			    }
		    	
		    	@Override
			    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			    	Log.w (TAG, "onCharacteristicWrite received: "+ status); 
			    }
		    	
		    	@Override
			    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			    	if( (status == BluetoothGatt.GATT_SUCCESS) && (characteristic.getUuid().equals(MAXWELL_CHARACTER_UUID)) )
			    	{
			    		// Reads four unsigned bytes; getIntValue returns null past the end of the
			    		// value, so a short value is padded with zeros.
			    		int[] val = new int[4];
			    		for(int i = 0 ;i<4;i++)
			    		{
			    			Integer value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, i);
			    			if(value!=null)
			    				val[i] = value;
			    			else
			    				val[i] = 0x00;
			    		}
			    		
			    		// Bytes 0 and 1 form a big-endian 16-bit step count and bytes 2 and 3 the
			    		// move count; bytes 0x01, 0x2C, 0x00, 0x05 give 256 + 44 = 300 steps and 5
			    		// moves.
			    		int step_count = (((val[0]<<8)&0xff00) | ((val[1])&0x00ff)); 
			    		int move_count = (((val[2]<<8)&0xff00) | ((val[3])&0x00ff));
			    				
			    		Log.w (TAG, "onCharacteristicRead received, device: "+ gatt.getDevice().getAddress() + " step:" + step_count +" move:" + move_count);
			    		// Only move_count is sent to native code as the count; step_count goes to
			    		// the log alone.
			    		JNIonStepCountChanged(gatt.getDevice().getAddress(), move_count);
			    	}
				    else {
				    	Log.w (TAG, "onCharacteristicRead received, characteristic uuid="+characteristic.getUuid());
				    }
				}
		    }; 
		}
	}
	
	////////////////////////////////////////////////////////
	// API Functions
	public boolean Init()
	{
		// Returns true if Init already ran, or while the enable prompt is pending; otherwise
		// returns whether LE is supported.
		boolean ret = true;
		
		// A non-null adapter means Init already ran, so a repeat call reports nothing and just
		// returns true.
		if(mBluetoothAdapter==null)
		{
			if (Build.VERSION.SDK_INT >= 18 && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
	    	{
	    		mIsBLESupported = true;
	    		final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
	    		mBluetoothAdapter = bluetoothManager.getAdapter();
	
	    	    // Asks the user to turn Bluetooth on; the state is reported in onActivityResult.
	    	    if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
	    	    {
	    	        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	    	        mContext.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
	    	        // The adapter found is kept, so if it is non-null a second Init returns true
	    	        // at once until Deinit.
	    	        return ret;
	    	    }
	    	    else
	    	    {
	    	    	mIsBLEPowerOn = true;
	    	    }
	    	}
			// callback
			JNIonSystemStateChanged(mIsBLESupported, mIsBLEPowerOn);
			
	    	ret = mIsBLESupported;
		}
    	return ret; 
	}
	
	public void Deinit()
	{
		// Scanning stops before the lists are cleared.
		if(mIsScanning)
		{
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			mIsScanning = false;
		}
		for(int i=0; i<mSensorTagGatts.size();i++)
		{
			BluetoothGatt gatt = mSensorTagGatts.get(i);
			gatt.disconnect();
			gatt.close();
		}
		mScannedDevices.clear();
		mSensorTagGatts.clear();
		mCurrentGatt = null;
		// With the adapter null, ScanDevices returns false and the next Init checks support and
		// power again.
		mBluetoothAdapter = null;
		mIsBLEPowerOn = false;
		mIsBLESupported = false;
		return; 
	}
	
	public boolean ScanDevices()
	{
		// Needs a successful Init with Bluetooth powered on.
		if(mBluetoothAdapter==null || !mIsBLEPowerOn)
			return false;
		
		// Known devices are announced to native code again at once, because the scan callback
		// skips devices already in mScannedDevices.
		for(int i=0; i<mSensorTagGatts.size();i++)
		{
			BluetoothGatt gatt = mSensorTagGatts.get(i);
			BluetoothDevice device = gatt.getDevice();
			
			JNIonDeviceDiscovered(device.getAddress(), device.getName());
		}
		
		// Only the first call of a scan window posts the ten-second stop; a later call while
		// scanning starts the scan again but not the timer, so the window still ends ten seconds
		// after the first call.
		if(!mIsScanning)
		{
        	mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                	mIsScanning = false;
                	// The adapter may have been released by Deinit in the meantime.
                	if(mBluetoothAdapter!=null)
                		mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, 10*1000);

			mIsScanning = true;
		}
    	mBluetoothAdapter.startLeScan(mLeScanCallback);
    	return true; 
	}
	
	/**
	 * Matches on the Bluetooth address, the id sent through JNIonDeviceDiscovered; only verified
	 * devices match, and a miss leaves the current selection unchanged.
	 */
	public boolean SelectDevice(String device_uuid)
	{
		
		for(int i=0; i<mSensorTagGatts.size();i++)
		{
			BluetoothGatt gatt = mSensorTagGatts.get(i);
			BluetoothDevice device = gatt.getDevice();
			if(device_uuid.equals(device.getAddress()))
			{
				mCurrentGatt = gatt;
				Log.w (TAG, "Select device: "+ gatt.getDevice().getAddress());
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true once the read is posted, not when it ends; the value arrives later in
	 * onCharacteristicRead.
	 */
	public boolean SyncStepCount()
	{
		if(mCurrentGatt != null)
		{
			mHandler.post(new Runnable() 
	    	{
		    	@Override
				public void run() 
		    	{
		    		// Deinit may have dropped the device since this was posted.
		    		if(mCurrentGatt == null)
		    			return;
		    		BluetoothGattService gs = mCurrentGatt.getService(MAXWELL_SERVICE_UUID);
		    		if(gs!=null)
		    		{
		    			BluetoothGattCharacteristic gc = gs.getCharacteristic(MAXWELL_CHARACTER_UUID);
		    			// If the service or characteristic is gone, no read is made and nothing is
		    			// reported.
		    			if(gc!=null)
		    				mCurrentGatt.readCharacteristic(gc);
		    		}
		    	}
	    	});
			return true;
		}
		return false; 
	}
	
	public boolean ResetStepCount()
	{
		if(mCurrentGatt != null)
		{
			mHandler.post(new Runnable() 
	    	{
		    	@Override
				public void run() 
		    	{
		    		// Deinit may have dropped the device since this was posted.
		    		if(mCurrentGatt == null)
		    			return;
		    		BluetoothGattService gs = mCurrentGatt.getService(MAXWELL_SERVICE_UUID);
		    		if(gs!=null)
		    		{
		    			BluetoothGattCharacteristic gc = gs.getCharacteristic(MAXWELL_CHARACTER_UUID);
		    			if(gc!=null)
		    			{
		    				// Four zero bytes, matching the four bytes onCharacteristicRead
		    				// decodes.
		    				byte[] zeros = new byte[4]; 
		    				for(int i=0; i<4;i++)
		    					zeros[i]=0;
		    				gc.setValue(zeros);
		    				// The result is only logged in onCharacteristicWrite.
		    				mCurrentGatt.writeCharacteristic(gc);
		    			}
		    		}
		    	}
	    	});
			return true;
		}
		return false; 
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_ENABLE_BT && mBluetoothAdapter!=null)
		{
			 // Reports only when the power state differs from the stored one.
			 if(mIsBLEPowerOn != mBluetoothAdapter.isEnabled())
			{
				 mIsBLEPowerOn = mBluetoothAdapter.isEnabled();
				 JNIonSystemStateChanged(mIsBLESupported, mIsBLEPowerOn);
			}
		}
	}
	
	/**
	 * Connects with autoConnect false, so a single direct attempt is made; every connection shares
	 * mGattCallback.
	 */
	public class ConnectRunnable implements Runnable
	{   
	    BluetoothDevice mDevice;
	    public ConnectRunnable(BluetoothDevice device)
	    {
	    	mDevice = device;
	    }
	    
	    @Override
	    public void run()
	    {
	    	mDevice.connectGatt(mContext, false, mGattCallback);
	    }
	}
	
	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = null;
	
	private BluetoothGattCallback mGattCallback = null;
				
	/////////////////////////////////////////////////////////
	//JNI calls
	private native void JNIInit();
	private native void JNIonSystemStateChanged(boolean support, boolean power);
	/**
	 * deviceid receives the Bluetooth address, the key SelectDevice expects.
	 */
	private native void JNIonDeviceDiscovered(String deviceid, String name);
	/**
	 * count receives move_count from onCharacteristicRead.
	 */
	private native void JNIonStepCountChanged(String device_uuid, int count);
}
