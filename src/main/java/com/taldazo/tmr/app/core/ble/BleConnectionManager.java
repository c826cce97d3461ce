/*
 * Manages GATT links to BLE peripherals on Android. connect() turns an address into a
 * BluetoothDevice, closes the previous pending handle, opens a new auto-connecting GATT and arms a
 * timeout on the main-looper handler. One BluetoothGattCallback, passed to every connectGatt call,
 * updates the connectedGatts map and the single currentDevice, starts service discovery on
 * connect, and forwards reads, writes, notifications and RSSI to the one stored
 * BleConnectCallback. Read, write and notification calls find a handle through getGatt and a
 * characteristic through findCharacteristic. A pairing-request receiver registered in the
 * constructor answers the address being connected with a fixed PIN, and release() tears down
 * handles, receiver and pending timeouts.
 */
package com.taldazo.tmr.app.core.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BleConnectionManager {

    private static final String TAG = "BleConnectionManager";
    // 连接超时时间
    public static final int CONN_TIMEOUT = 30_000; // 30秒

    // 默认配对PIN码
    public static final String DEFAULT_PAIR_PIN = "000000";

    private Context context;
    private Handler handler;
    private BleDevice device;

    // 连接管理
    private final Map<String, BluetoothGatt> connectedGatts;
    /**
     * The handle from the latest successful connectGatt, whether connected or still pending; it
     * may also be a value in connectedGatts. getGatt falls back to it, and the timeout compares
     * against it to tell whether its own attempt is still the latest.
     */
    private BluetoothGatt bluetoothGatt;

    // 回调接口
    private BleConnectCallback callback;

    // 当前连接的设备信息
    private BleDevice currentDevice;
    /**
     * Stops connect() from starting overlapping attempts. It is set before the device lookup and
     * cleared by any connection state change, by a failed lookup or connectGatt, and by disconnect
     * and disconnectAll.
     */
    private boolean isConnecting;


    /**
     * The receiver is registered at once, and release() is the only place that unregisters it. The
     * Handler is bound to the main looper, so connection timeouts run on the UI thread.
     */
    public BleConnectionManager(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        this.connectedGatts = new ConcurrentHashMap<>();
        registerPairingReceiver();
    }

    /**
     * 当前等待配对的设备地址
     */
    private String pairingAddress;

    /**
     * 广播接收器：自动完成BLE配对（使用默认PIN码）
     */
    private final BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (!BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) return;
            BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (dev == null) return;

            // 过滤：只响应目标设备
            String targetAddress = pairingAddress;
            // The field is copied to a local first, so a concurrent disconnect() that clears it
            // cannot break the null check and the comparison. Requests from any other device
            // return without action and are left to the system.
            if (targetAddress == null || !targetAddress.equalsIgnoreCase(dev.getAddress())) return;

            Log.i(TAG, "Pairing request from " + dev.getAddress() + " — using default PIN");
            // Android 12+ 权限检查
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                // On API 31 and above, setPin and setPairingConfirmation need BLUETOOTH_CONNECT;
                // without it the request is left untouched.
                if (ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED){
                    Log.w(TAG, "BLUETOOTH_CONNECT permission not granted, cannot pair");
                    return;
                }
            }
            try {
                // The pairing variant extra is not read, so the request gets both the
                // DEFAULT_PAIR_PIN bytes (platform default charset) and a confirmation. Any
                // exception in this block is logged and the request is left to the system.
                dev.setPin(DEFAULT_PAIR_PIN.getBytes());
                dev.setPairingConfirmation(true);
                abortBroadcast();
            }catch (Exception e){
                Log.e(TAG, "Pairing failed: " + e.getMessage());
            }

        }
    };

    private void registerPairingReceiver() {
        try {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
            // RECEIVER_EXPORTED lets the system Bluetooth process deliver ACTION_PAIRING_REQUEST
            // to this runtime-registered receiver. A failed registration is only logged, and
            // pairing then goes through the system's own flow.
            ContextCompat.registerReceiver(context, pairingReceiver, filter,
                    ContextCompat.RECEIVER_EXPORTED);
        } catch (Exception e) {
            Log.e(TAG, "Register pairing receiver failed: " + e.getMessage());
        }
    }

    private void unregisterPairingReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so a second release() or a failed registration is swallowed here.
        try { context.unregisterReceiver(pairingReceiver); } catch (Exception ignored) {}
    }

    /**
     * GATT 连接回调
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Every handle shares this callback, so the remote address, not bluetoothGatt, tells
            // which link changed.
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // 连接成功
                isConnecting = false;
                // Entries are added only here, so connectedGatts holds just the links that
                // actually reached STATE_CONNECTED; isConnected() relies on that.
                connectedGatts.put(address, gatt);
                // If currentDevice is null or holds another address, a new object is built from
                // the remote name with rssi 0. Otherwise the object made in connect() is reused,
                // so the listener keeps seeing the same instance.
                if (currentDevice == null || !address.equals(currentDevice.getAddress())){
                    currentDevice = new BleDevice(address, gatt.getDevice().getName(), 0);
                }
                currentDevice.setConnected(true);
                currentDevice.setConnectionState(BleDevice.ConnectionState.CONNECTED);

                Log.i(TAG, "Connected: " + address);

                // The listener hears onConnected before service discovery starts just below. Its
                // results arrive in onServicesDiscovered, and until then findCharacteristic finds
                // nothing.
                if (callback != null) {
                    callback.onConnected(currentDevice);
                }

                // 启动服务和特征发现
                gatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // 断开连接
                isConnecting = false;
                // The handle is dropped from the map but not closed here. With autoConnect it can
                // come back later through STATE_CONNECTED. status is the GATT reason code passed
                // on to the listener.
                connectedGatts.remove(address);
                if (currentDevice != null && address.equals(currentDevice.getAddress())) {
                    currentDevice.setConnected(false);
                    currentDevice.setConnectionState(BleDevice.ConnectionState.DISCONNECTED);
                }

                Log.i(TAG, "Disconnected: " + address + ", reason: " + status);

                if (callback != null) {
                    callback.onDisconnected(currentDevice, status);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is only dropped, with no log line and no listener event.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "Services discovered");

                // 回调发现的服务
                List<BleService> services = convertServices(gatt);
                // convertServices has already copied the discovered tree into BleService and
                // BleCharacteristic objects.
                if (callback != null && currentDevice != null) {
                    callback.onServicesDiscovered(currentDevice, services);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] data = characteristic.getValue();
                if (callback != null && currentDevice != null) {
                    // A new BleCharacteristic is built per event from UUIDs and properties only;
                    // the payload travels separately as data.
                    BleCharacteristic charObj = new BleCharacteristic(
                            characteristic.getUuid(),
                            characteristic.getService().getUuid(),
                            characteristic.getProperties()
                    );
                    callback.onCharacteristicRead(currentDevice, charObj, data);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            // Only successful writes are reported; a failed write produces neither a log line nor
            // a listener event.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "Characteristic written");

                if (callback != null && currentDevice != null) {
                    BleCharacteristic charObj = new BleCharacteristic(
                            characteristic.getUuid(),
                            characteristic.getService().getUuid(),
                            characteristic.getProperties()
                    );
                    callback.onCharacteristicWrite(currentDevice, charObj);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Notifications carry no status, so every change is forwarded as long as a listener
            // and currentDevice exist.
            byte[] data = characteristic.getValue();

            if (callback != null && currentDevice != null) {
                BleCharacteristic charObj = new BleCharacteristic(
                        characteristic.getUuid(),
                        characteristic.getService().getUuid(),
                        characteristic.getProperties()
                );
                callback.onCharacteristicChanged(currentDevice, charObj, data);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String address = gatt.getDevice().getAddress();

                // The value is stored only on a matching currentDevice, through setRssi's
                // smoothing, while the listener gets the raw rssi argument.
                if (currentDevice != null && address.equals(currentDevice.getAddress())) {
                    currentDevice.setRssi(rssi);
                }

                if (callback != null) {
                    callback.onReadRemoteRssi(currentDevice, rssi);
                }
            }
        }
    };

    /**
     * 连接设备
     *
     * @param device   设备
     * @param callback 连接回调
     */
    public void connect(BleDevice device, BleConnectCallback callback) {
        // A null device fails at once with code -1 and the placeholder address "null". Otherwise
        // the call delegates by address, and the passed object is not kept, because the address
        // overload creates its own BleDevice.
        if (device == null) {
            Log.e(TAG, "Device cannot be null");
            if (callback != null) {
                callback.onConnectionFailed("null", -1);
            }
            return;
        }
        connect(device.getAddress(), callback);
    }

    /**
     * 连接设备
     *
     * @param deviceAddress 设备地址
     * @param callback 连接回调
     */
    public void connect(String deviceAddress, BleConnectCallback callback) {
        if (deviceAddress == null) {
            Log.e(TAG, "Device address cannot be null");
            if (callback != null) {
                callback.onConnectionFailed("null", -1);
            }
            return;
        }
        // An overlapping call returns silently, so its listener receives no event at all.
        if (isConnecting) {
            Log.w(TAG, "Already connecting");
            return;
        }
        // 检查是否已连接
        BluetoothGatt existingGatt = connectedGatts.get(deviceAddress);
        // A link that is already up short-circuits the call: onConnected is sent again without a
        // new connectGatt, and the new callback is not stored.
        if (existingGatt != null) {
            Log.i(TAG, "Already connected to: " + deviceAddress);
            if (callback != null) {
                callback.onConnected(currentDevice == null ? new BleDevice(deviceAddress, null, 0) : currentDevice);
            }
            return;
        }
        // From here on this listener replaces the previous one for every device, including events
        // from links opened by earlier calls.
        this.callback = callback;
        this.isConnecting = true;
        // This is set before the lookup, so the pairing receiver already matches this address if
        // the system raises a pairing request during connectGatt.
        this.pairingAddress = deviceAddress;

        // 获取蓝牙设备
        BluetoothDevice bluetoothDevice = getBluetoothDevice(deviceAddress);
        // getBluetoothDevice returns null for a malformed address or a missing BluetoothManager;
        // both report code -1.
        if (bluetoothDevice == null) {
            Log.e(TAG, "Device not found: " + deviceAddress);
            isConnecting = false;
            if (callback != null) {
                callback.onConnectionFailed(deviceAddress, -1);
            }
            return;
        }

        // 关闭之前的连接
        if (bluetoothGatt != null) {
            // Closing the previous handle unregisters its callback, so it reports no further state
            // changes. If it was connected, it is dropped from connectedGatts and onDisconnected is
            // sent here with status 0.
            String previousAddress = bluetoothGatt.getDevice().getAddress();
            boolean wasConnected = connectedGatts.get(previousAddress) == bluetoothGatt;
            if (wasConnected) {
                connectedGatts.remove(previousAddress);
            }
            bluetoothGatt.close();
            bluetoothGatt = null;
            if (wasConnected && currentDevice != null && previousAddress.equals(currentDevice.getAddress())) {
                currentDevice.setConnectionState(BleDevice.ConnectionState.DISCONNECTED);
                currentDevice.setConnected(false);
                if (callback != null) {
                    callback.onDisconnected(currentDevice, 0);
                }
            }
        }

        // 连接设备
        BluetoothGatt gatt = bluetoothDevice.connectGatt(context, true, gattCallback, 2);

        // connectGatt was called with autoConnect true, so the stack waits for the device to
        // appear instead of failing fast. The delayed check below is what ends an attempt that
        // stays pending.
        if (gatt != null) {
            bluetoothGatt = gatt;
            // Each new attempt replaces currentDevice with a fresh object, so rssi and state from
            // an earlier object are dropped.
            currentDevice = new BleDevice(deviceAddress, bluetoothDevice.getName(), 0);
            currentDevice.setConnectionState(BleDevice.ConnectionState.CONNECTING);

            Log.i(TAG, "Connecting to: " + deviceAddress);

            // 设置超时
            handler.postDelayed(() -> {
                // The timeout only acts if this attempt's handle is still the latest one and it is
                // still CONNECTING. STATE_CONNECTED sets the state to CONNECTED and any state
                // change clears isConnecting, so a finished attempt skips it. The lambda uses this
                // call's address and callback, not the fields.
                if (bluetoothGatt == gatt && isConnecting && currentDevice != null &&
                        currentDevice.getConnectionState() == BleDevice.ConnectionState.CONNECTING) {
                    Log.e(TAG, "Connection timeout");
                    // disconnect() closes the pending handle, clears isConnecting and first sends
                    // onDisconnected through the callback field. Only after that does this lambda
                    // report onConnectionFailed with -2, CONN_TIMEOUT milliseconds after the
                    // attempt began.
                    disconnect(deviceAddress);
                    if (callback != null) {
                        callback.onConnectionFailed(deviceAddress, -2);
                    }
                }
            }, CONN_TIMEOUT);

        } else {
            Log.e(TAG, "Failed to create Gatt");
            isConnecting = false;
            if (callback != null) {
                // -3 marks a null handle from connectGatt, as opposed to -1 for no device and -2
                // for a timeout.
                callback.onConnectionFailed(deviceAddress, -3);
            }
        }
    }

    /**
     * 断开设备连接
     *
     * @param deviceAddress 设备地址
     */
    public void disconnect(String deviceAddress) {
        // When the connected entry and bluetoothGatt are the same object, both blocks act on it.
        // close() detaches the callback, so no STATE_DISCONNECTED follows, and the listener hears
        // of it only through the onDisconnected call below with status 0.
        BluetoothGatt gatt = connectedGatts.get(deviceAddress);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            connectedGatts.remove(deviceAddress);
            Log.i(TAG, "Disconnected: " + deviceAddress);
        }

        if (bluetoothGatt != null && deviceAddress.equals(bluetoothGatt.getDevice().getAddress())) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }

        if (currentDevice != null && deviceAddress.equals(currentDevice.getAddress())) {
            currentDevice.setConnectionState(BleDevice.ConnectionState.DISCONNECTED);
            currentDevice.setConnected(false);
            if (callback != null) {
                callback.onDisconnected(currentDevice, 0);
            }
        }
        // Clearing pairingAddress stops the receiver from answering further pairing requests for
        // this device.
        pairingAddress = null;
        isConnecting = false;
    }

    /**
     * 断开所有设备
     */
    public void disconnectAll() {
        // Unlike disconnect(), this sends no onDisconnected event and leaves pairingAddress set.
        // The closed handles report nothing either, because close() detaches their callback.
        for (Map.Entry<String, BluetoothGatt> entry : connectedGatts.entrySet()) {
            if (entry.getValue() != null) {
                entry.getValue().disconnect();
                entry.getValue().close();
            }
        }
        connectedGatts.clear();

        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }

        if (currentDevice != null) {
            currentDevice.setConnectionState(BleDevice.ConnectionState.DISCONNECTED);
            currentDevice.setConnected(false);
        }
        isConnecting= false;

        Log.i(TAG, "Disconnected all devices");
    }

    /**
     * 发现服务
     *
     * @param deviceAddress 设备地址
     */
    public void discoverServices(String deviceAddress) {
        // The connected handle is preferred. Otherwise the pending handle from the latest
        // connect() is used when it is for this address.
        BluetoothGatt gatt = getGatt(deviceAddress);
        if (gatt != null) {
            gatt.discoverServices();
        }
    }

    /**
     * 读取特征
     *
     * @param deviceAddress 设备地址
     * @param serviceUuid   服务UUID
     * @param characteristicUuid 特征UUID
     */
    public void readCharacteristic(String deviceAddress, UUID serviceUuid,
                                   UUID characteristicUuid) {
        BluetoothGatt gatt = getGatt(deviceAddress);
        if (gatt == null) {
            Log.e(TAG, "Not connected to: " + deviceAddress);
            return;
        }
        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, serviceUuid, characteristicUuid);
        if (characteristic == null) {
            Log.e(TAG, "Characteristic not found: " + characteristicUuid);
            return;
        }
        // A false result, for example while another GATT operation is still in flight, is only
        // logged. A successful read is reported later through onCharacteristicRead.
        boolean success = gatt.readCharacteristic(characteristic);
        if (!success) {
            Log.e(TAG, "Read failed");
        }
    }

    /**
     * 写入特征
     *
     * @param deviceAddress 设备地址
     * @param serviceUuid   服务UUID
     * @param characteristicUuid 特征UUID
     * @param value            写入值
     */
    public void writeCharacteristic(String deviceAddress, UUID serviceUuid,
                                    UUID characteristicUuid, byte[] value){
        BluetoothGatt gatt = getGatt(deviceAddress);
        if (gatt == null) {
            Log.e(TAG, "Not connected to: " + deviceAddress);
            return;
        }
        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, serviceUuid, characteristicUuid);
        if (characteristic == null) {
            Log.e(TAG, "Characteristic not found: " + characteristicUuid);
            return;
        }
        // The value and write type are set on the shared characteristic object, which
        // writeCharacteristic then sends. WRITE_TYPE_DEFAULT asks for a response, and that
        // response triggers onCharacteristicWrite.
        characteristic.setValue(value);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        boolean success = gatt.writeCharacteristic(characteristic);
        if (!success) {
            Log.e(TAG, "Write failed");
        }
    }

    /**
     * 启用特征通知
     *
     * @param deviceAddress 设备地址
     * @param serviceUuid   服务UUID
     * @param characteristicUuid 特征UUID
     */
    public void enableNotification(String deviceAddress, UUID serviceUuid,
                                   UUID characteristicUuid){
        BluetoothGatt gatt = getGatt(deviceAddress);
        if (gatt == null) return;

        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, serviceUuid, characteristicUuid);
        if (characteristic == null) return;

        // This only enables local delivery to onCharacteristicChanged. The peripheral starts
        // sending after the configuration descriptor write below.
        gatt.setCharacteristicNotification(characteristic, true);

        // 0x2902 is the standard Client Characteristic Configuration descriptor. A characteristic
        // without it gets only the local enable above.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        );
        if (descriptor != null) {
            // Notify is chosen whenever the notify bit is set; any characteristic without that bit
            // is sent the indication value.
            descriptor.setValue((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                    ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            // gattCallback does not override onDescriptorWrite, so the outcome of this write never
            // reaches the listener.
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * 禁用特征通知
     *
     * @param deviceAddress 设备地址
     * @param serviceUuid   服务UUID
     * @param characteristicUuid 特征UUID
     */
    public void disableNotification(String deviceAddress, UUID serviceUuid,
                                    UUID characteristicUuid) {
        BluetoothGatt gatt = getGatt(deviceAddress);
        if (gatt == null) return;

        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, serviceUuid, characteristicUuid);
        if (characteristic == null) return;

        gatt.setCharacteristicNotification(characteristic, false);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        );
        if (descriptor != null) {
            // This zero value clears both the notification and the indication bit.
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * 读取远程RSSI
     *
     * @param deviceAddress 设备地址
     */
    public void readRemoteRssi(String deviceAddress) {
        BluetoothGatt gatt = getGatt(deviceAddress);
        if (gatt != null) {
            // The result arrives in onReadRemoteRssi, which updates currentDevice only when the
            // address matches.
            gatt.readRemoteRssi();
        }
    }

    /**
     * 读取发射功率
     *
     * @param deviceAddress 设备地址
     */
    public void readTxPower(String deviceAddress) {
        // These are standard 16-bit UUIDs expanded on the Bluetooth base UUID. If the peripheral
        // lacks them, readCharacteristic logs "Characteristic not found".
        UUID txPowerServiceUuid = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
        UUID txPowerCharUuid = UUID.fromString("00002A04-0000-1000-8000-00805f9b34fb");

        readCharacteristic(deviceAddress, txPowerServiceUuid, txPowerCharUuid);
    }

    /**
     * 检查是否已连接
     *
     * @param deviceAddress 设备地址
     * @return 是否已连接
     */
    public boolean isConnected(String deviceAddress) {
        // True only for links that reached STATE_CONNECTED. A pending attempt is not counted here,
        // unlike getGatt's fallback.
        return connectedGatts.containsKey(deviceAddress);
    }

    /**
     * 获取已连接的设备
     *
     * @return 已连接设备Map
     */
    public Map<String, BluetoothGatt> getConnectedGatts() {
        // Returns the internal map itself, so callers see later changes, and anything they put or
        // remove changes this manager's bookkeeping.
        return connectedGatts;
    }

    /**
     * 释放资源
     */
    public void release() {
        // disconnectAll runs first. Then the receiver is removed, and
        // removeCallbacksAndMessages(null) drops every pending timeout so none fires after
        // release.
        disconnectAll();
        unregisterPairingReceiver();
        handler.removeCallbacksAndMessages(null);
    }

    // ========== 工具方法 ==========

    /**
     * 获取蓝牙设备对象
     */
    private BluetoothDevice getBluetoothDevice(String address) {
        // checkBluetoothAddress requires upper-case hex in colon form, so a lower-case address
        // fails here even though the pairing receiver compares without regard to case.
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.e(TAG, "Invalid Bluetooth address: " + address);
            return null;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            // getRemoteDevice returns an object for any valid address without checking that the
            // device is in range, so the lookup itself does not prove the device exists.
            return bluetoothManager.getAdapter().getRemoteDevice(address);
        }
        return null;
    }

    /**
     * 获取GATT对象
     */
    private BluetoothGatt getGatt(String deviceAddress) {
        // The fallback returns the latest pending handle for deviceAddress even when it is not
        // connected, so a non-null result does not prove a connection to that address.
        BluetoothGatt gatt = connectedGatts.get(deviceAddress);
        if (gatt == null && bluetoothGatt != null
                && bluetoothGatt.getDevice().getAddress().equals(deviceAddress)) {
            gatt = bluetoothGatt;
        }
        return gatt;
    }
    /**
     * 查找特征
     */
    private BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt,
                                                                  UUID serviceUuid,
                                                                  UUID characteristicUuid) {
        // getService returns null before discovery has finished, so reads and writes issued
        // earlier are logged as "Characteristic not found".
        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service != null) {
            return service.getCharacteristic(characteristicUuid);
        }
        return null;
    }

    /**
     * 转换GATT服务
     */
    private List<BleService> convertServices(BluetoothGatt gatt) {
        List<BleService> services = new ArrayList<>();
        for (BluetoothGattService s : gatt.getServices()) {
            // Primary services map to type 0 and every other service type to 1; included services
            // are not walked.
            BleService service = new BleService(s.getUuid(), s.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY ? 0 : 1);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                service.addCharacteristic(new BleCharacteristic(c.getUuid(), s.getUuid(), c.getProperties()));
            }
            services.add(service);
        }
        return services;
    }

    public void setDevice(BleDevice device) {
        this.device = device;
    }
}
