/*
 * Connects to a Bluetooth LE printer through Android's GATT API, splits outgoing bytes into
 * packets sized for the link, and gathers incoming notification bytes in a shared buffer that
 * status queries wait on. open() only starts an asynchronous connection. The inner callback then
 * discovers services, picks the write and notify characteristics, enables notifications and asks
 * for a larger MTU. A background thread then either probes printer languages one by one or reports
 * the configured language as connected. Sends and queries block the caller's thread and meet the
 * callback through bufferLock. Listener events are posted to the UI thread.
 */
package app.bluetooth3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import app.config.PortConfig;
import logging.Logger;
import app.common.PacketUtils;
import app.common.PortListener;
import app.common.PrinterLanguage;
import app.print.StatusParser;
import app.print.ThreadUtils;

/**
 * Address, listener, protocol and packet size come from the PortConfig given to the constructor.
 * With a null config, context stays null and open() dereferences it, so a usable port needs a
 * non-null config.
 */
public class BlePort extends BasePort {
   private String tag = BlePort.class.getSimpleName();
   private Context context;
   private int portNumber;
   private String address;
   private PrinterLanguage protocol;
   private PortListener listener;
   private BluetoothAdapter bluetoothAdapter = null;
   private BluetoothGatt gatt;
   private GattCallback gattCallback;
   private String serviceUuid = "";
   private String writeUuid = "";
   private String descriptorUuid = "";
   private String notifyUuid = "";
   private BluetoothDevice bluetoothDevice = null;
   private BluetoothGattCharacteristic writeCharacteristic;
   /**
    * Starts at 20 and is replaced by the config's value, then raised by onMtuChanged to the
    * granted MTU minus 3. For example, a granted MTU of 103 gives 100-byte packets.
    */
   private int packetSize = 20;
   private BluetoothGattCharacteristic notifyCharacteristic;
   /**
    * Written by onCharacteristicChanged and reset or read by queryStatus and readResponse. Every
    * access holds bufferLock, so a reply cannot be appended while a query is clearing or copying
    * it.
    */
   ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();
   /**
    * Monitor that query threads wait on. The callback calls notifyAll after appending bytes, which
    * wakes a waiting query before its timeout.
    */
   private final Object bufferLock = new Object();
   /**
    * Set to null by close(), so code that runs after a disconnect sees no config.
    */
   private PortConfig portConfig = null;

   public BlePort(PortConfig config) {
      if (config != null) {
         this.portConfig = config;
         this.context = config.getContext();
         this.portNumber = config.getPortNumber();
         this.address = config.getAddress();
         this.protocol = config.getProtocol();
         this.listener = config.getListener();
         this.packetSize = config.getPacketSize();
      }

   }

   /**
    * Probes in a fixed order: ESC, CPCL, TSC, ZPL. The first language whose queryStatus is not -1
    * is applied. Each probe can block for up to two seconds, and the ZPL probe always takes the
    * full two, so a printer that answers none of them is reported as failed after about eight
    * seconds. Runs on the thread started by onServicesDiscovered, never on the binder thread.
    */
   private void selectProtocol() {
      if (this.queryStatus(PrinterLanguage.ESC) != -1) {
         this.applyProtocol(PrinterLanguage.ESC);
      } else if (this.queryStatus(PrinterLanguage.CPCL) != -1) {
         this.applyProtocol(PrinterLanguage.CPCL);
      } else if (this.queryStatus(PrinterLanguage.TSC) != -1) {
         this.applyProtocol(PrinterLanguage.TSC);
      } else if (this.queryStatus(PrinterLanguage.ZPL) != -1) {
         this.applyProtocol(PrinterLanguage.ZPL);
      } else {
         this.notifyFailure();
      }

   }

   /**
    * Enabling takes two steps. setCharacteristicNotification turns on local delivery, and writing
    * the descriptor named by descriptorUuid tells the remote device to send. Returns false if gatt
    * or characteristic is null, if the local enable fails, or if the descriptor is missing.
    * Otherwise it returns whether the descriptor write was queued. Its completion arrives in
    * onDescriptorWrite, which then requests the MTU.
    */
   private boolean enableNotification(boolean enable, BluetoothGattCharacteristic characteristic) {
      if (this.gatt != null && characteristic != null) {
         if (!this.gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
         } else {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(this.descriptorUuid));
            if (descriptor == null) {
               return false;
            } else {
               if (enable) {
                  descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
               } else {
                  descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
               }

               return this.gatt.writeDescriptor(descriptor);
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Same two steps as enableNotification, but the descriptor is looked up by a fixed literal UUID
    * instead of descriptorUuid. onServicesDiscovered uses it for the characteristic whose UUID
    * equals notifyUuid.
    */
   private boolean enableDefaultNotification(boolean enable, BluetoothGattCharacteristic characteristic) {
      if (this.gatt != null && characteristic != null) {
         if (!this.gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
         } else {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(""));
            if (descriptor == null) {
               return false;
            } else {
               if (enable) {
                  descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
               } else {
                  descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
               }

               return this.gatt.writeDescriptor(descriptor);
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Fallback used by sendData and sendBytes when no write characteristic has been chosen yet. It
    * scans one service: a notify characteristic matching notifyUuid becomes notifyCharacteristic,
    * and the first characteristic with PROPERTY_WRITE becomes writeCharacteristic. Unlike
    * onServicesDiscovered, it enables no notifications.
    */
   private void discoverCharacteristics(BluetoothGattService service) {
      List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
      Iterator<BluetoothGattCharacteristic> iterator = characteristics.iterator();

      while(iterator.hasNext()) {
         BluetoothGattCharacteristic characteristic = iterator.next();
         int properties = characteristic.getProperties();
         if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            SentryLogcatAdapter.d(this.tag, "" + characteristic.getUuid().toString());
            String uuid = characteristic.getUuid().toString();
            if (uuid.equals(this.notifyUuid)) {
               this.notifyCharacteristic = characteristic;
            } else {
               SentryLogcatAdapter.d(this.tag, "getFeasycomCharacteristic: 1");
               SentryLogcatAdapter.d(this.tag, "getFeasycomCharacteristic: 2");
            }
         }

         if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
            SentryLogcatAdapter.d(this.tag, "发现Write Without Response特征值" + characteristic.getUuid().toString());
            // Keeps the first writable characteristic found, across this service and any scanned
            // before it. Later matches do not replace it.
            if (this.writeCharacteristic == null) {
               SentryLogcatAdapter.d(this.tag, "setCharacteristic: ");
               this.writeCharacteristic = characteristic;
            }
         }
      }

      // Second pass, taken only when no plain-write characteristic exists: write-without-response
      // characteristics are accepted instead.
      if (this.writeCharacteristic == null) {
         iterator = service.getCharacteristics().iterator();

         while(iterator.hasNext()) {
            BluetoothGattCharacteristic candidate = iterator.next();
            SentryLogcatAdapter.d(this.tag, "" + candidate.getUuid().toString());
            int candidateProperties = candidate.getProperties();
            if ((candidateProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
               SentryLogcatAdapter.d(this.tag, "setCharacteristic: ");
               // There is no break, so when several characteristics qualify, the last one in the
               // service's list wins.
               this.writeCharacteristic = candidate;
            }
         }
      }

   }

   /**
    * Posts onConnectFailed to the UI thread, and only when a listener is set.
    */
   private void notifyFailure() {
      if (this.listener != null) {
         ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               BlePort.this.listener.onConnectFailed();
            }
         });
      }

   }

   /**
    * Stores the language on both the port and its config. A port built later from the same config
    * starts with a non-null protocol, so onServicesDiscovered skips probing and comes straight
    * here. onConnected receives the config as it is at the moment the posted task runs.
    */
   private void applyProtocol(PrinterLanguage language) {
      this.protocol = language;
      if (this.portConfig != null) {
         this.portConfig.setProtocol(language);
      }

      if (this.listener != null) {
         ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               BlePort.this.listener.onConnected(BlePort.this.portConfig);
            }
         });
      }

   }

   /**
    * Returns -1 for a null language or when no reply arrives. Otherwise it returns
    * StatusParser.parse applied to the reply bytes. The buffer is cleared first so bytes from an
    * earlier notification are not mistaken for this reply. The command is sent outside the lock so
    * the callback can append the answer while this thread waits.
    */
   public int queryStatus(PrinterLanguage language) {
      if (language == null) {
         return -1;
      } else {
         synchronized(this.bufferLock) {
            if (this.receiveBuffer.size() > 0) {
               this.receiveBuffer.reset();
            }
         }

         switch(language) {
         case ESC:
            this.sendBytes(new byte[]{});
            break;
         case TSC:
            this.sendBytes(new byte[]{});
            break;
         case CPCL:
            this.sendBytes(new byte[]{});
            break;
         case ZPL:
            this.sendBytes("".getBytes());
            break;
         default:
            break;
         }

         // elapsedRealtime is monotonic, so changing the wall clock does not stretch the wait. A
         // command sent at 10000 ms waits until 12000 ms at most.
         long deadline = SystemClock.elapsedRealtime() + 2000L;
         // This placeholder is replaced by the buffer contents whenever received > 0, and received
         // > 0 is the only case in which it is parsed.
         byte[] status = new byte[1];
         int received = 0;
         // Without a write characteristic, the command could not be written. The thread still
         // sleeps out the whole deadline and then returns -1, since received stays 0.
         if (this.writeCharacteristic == null) {
            do {
               try {
                  Thread.sleep(100L);
               } catch (InterruptedException e) {
               }
            } while(deadline > SystemClock.elapsedRealtime());
         } else {
            synchronized(this.bufferLock) {
               if (language == PrinterLanguage.ZPL) {
                  // A ZPL reply may come in several notifications, so this loop waits out the full
                  // deadline and collects everything. wait(1000) releases bufferLock so the
                  // callback can append. A notifyAll only wakes the thread, which then re-checks
                  // the deadline.
                  while(deadline > SystemClock.elapsedRealtime()) {
                     try {
                        this.bufferLock.wait(1000L);
                     } catch (InterruptedException e) {
                     }
                  }
               } else {
                  // Other languages stop as soon as any bytes are present. The 500 ms bound makes
                  // the deadline get re-checked even if no notifyAll ever comes. Only the bytes
                  // appended before the wakeup are parsed.
                  while(this.receiveBuffer.size() == 0 && deadline > SystemClock.elapsedRealtime()) {
                     try {
                        this.bufferLock.wait(500L);
                     } catch (InterruptedException e) {
                     }
                  }
               }

               if (this.receiveBuffer != null && this.receiveBuffer.size() > 0) {
                  received = this.receiveBuffer.size();
                  status = this.receiveBuffer.toByteArray();
               }
            }
         }

         if (received > 0) {
            return StatusParser.parse(status, language);
         } else {
            return -1;
         }
      }
   }

   /**
    * Null until open() has obtained a gatt. The list is filled only after service discovery has
    * completed.
    */
   public List<BluetoothGattService> getServices() {
      return this.gatt == null ? null : this.gatt.getServices();
   }

   @Override
   public synchronized boolean close() {
      SentryLogcatAdapter.d(this.tag, "closePort BLE_BLUETooth");
      this.portConfig = null;
      this.writeCharacteristic = null;
      if (this.gatt != null) {
         this.gatt.disconnect();
         this.gatt.close();
      }

      return true;
   }

   @Override
   public PrinterLanguage getProtocol() {
      return this.protocol;
   }

   @Override
   public PortConfig getPortConfig() {
      return this.portConfig;
   }

   @Override
   public String readResponse(PrinterLanguage language) {
      if (language == null) {
         return "";
      } else {
         synchronized(this.bufferLock) {
            if (this.receiveBuffer.size() > 0) {
               this.receiveBuffer.reset();
            }
         }

         switch(language) {
         case ESC:
            this.sendBytes(new byte[]{});
            break;
         case TSC:
            this.sendBytes(new byte[]{});
            break;
         case CPCL:
            this.sendBytes(new byte[]{});
            break;
         default:
            break;
         }

         long deadline = SystemClock.elapsedRealtime() + 2000L;
         byte[] status = new byte[0];
         if (this.writeCharacteristic == null) {
            do {
               try {
                  Thread.sleep(100L);
               } catch (InterruptedException e) {
               }
            } while(deadline > SystemClock.elapsedRealtime());
         } else {
            int size;
            synchronized(this.bufferLock) {
               while(deadline > SystemClock.elapsedRealtime()) {
                  try {
                     this.bufferLock.wait(500L);
                  } catch (InterruptedException e) {
                  }
               }

               if (this.receiveBuffer != null && this.receiveBuffer.size() > 0) {
                  size = this.receiveBuffer.size();
                  status = this.receiveBuffer.toByteArray();
               } else {
                  size = 0;
               }
            }

            Logger.log("status" + size);
         }

         return status.length > 0 ? new String(status) : null;
      }
   }

   @Override
   public boolean open() {
      ThreadUtils.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            if (BlePort.this.listener != null) {
               BlePort.this.listener.onConnecting();
            }

         }
      });
      if (!this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
         ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               if (BlePort.this.listener != null) {
                  BlePort.this.listener.onConnectFailed();
               }

            }
         });
         return false;
      } else {
         this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
         if (this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled()) {
            this.bluetoothDevice = this.bluetoothAdapter.getRemoteDevice(this.address);
            if (this.bluetoothDevice == null) {
               ThreadUtils.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     if (BlePort.this.listener != null) {
                        BlePort.this.listener.onConnectFailed();
                     }

                  }
               });
               return false;
            }

            if (this.portConfig != null) {
               // Copies the device name into the config before connecting, so the config carries
               // it when onConnected later hands the config over.
               this.portConfig.setDeviceName(this.bluetoothDevice.getName());
            }

            this.gattCallback = new BlePort.GattCallback();
            // autoConnect false makes a direct connection attempt. TRANSPORT_LE forces the LE
            // transport on dual-mode devices. All later progress arrives through gattCallback on a
            // binder thread.
            this.gatt = this.bluetoothDevice.connectGatt(this.context, false, this.gattCallback, BluetoothDevice.TRANSPORT_LE);
            return false;
         } else {
            ThreadUtils.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  if (BlePort.this.listener != null) {
                     BlePort.this.listener.onConnectFailed();
                  }

               }
            });
            SentryLogcatAdapter.d(this.tag, "The device does not support Bluetooth|BlueTooth no open！");
            return false;
         }
      }
   }

   @Override
   public boolean sendData(Vector data) {
      if (this.writeCharacteristic == null) {
         SentryLogcatAdapter.d(this.tag, "");
         List<BluetoothGattService> services = this.getServices();

         for(int i = 0; services != null && i < services.size(); ++i) {
            this.discoverCharacteristics(services.get(i));
         }
      }

      if (this.writeCharacteristic == null) {
         return false;
      } else {
         byte[] bytes = PacketUtils.toBytes(data);
         List<byte[]> packets = PacketUtils.split(bytes, this.packetSize);
         int index = 0;
         int sent = 0;
         int failures = 0;

         while(index < packets.size()) {
            this.writeCharacteristic.setValue(packets.get(index));
            // writeCharacteristic returns false while another GATT operation is still outstanding.
            // A refused packet is therefore retried at the same index instead of being skipped.
            boolean written = this.gatt.writeCharacteristic(this.writeCharacteristic);
            SentryLogcatAdapter.d(this.tag, "send result" + written);
            if (written) {
               sent += packets.get(index).length;
               ++index;
               failures = 0;
            } else {
               SentryLogcatAdapter.d(this.tag, "send error");
               // a packet refused a hundred times in a row: the link is gone
               if (++failures > 100) {
                  break;
               }

               try {
                  Thread.sleep(30L);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
            }

            // close() on another thread sets writeCharacteristic to null, and this check ends the
            // loop after the current attempt.
            if (this.writeCharacteristic == null) {
               SentryLogcatAdapter.d(this.tag, "Interrupt transmission");
               break;
            }
         }

         // Empties the caller's Vector on every path past the characteristic check, whether or not
         // all bytes were sent.
         data.clear();
         packets.clear();
         if (sent == bytes.length) {
            SentryLogcatAdapter.d(this.tag, "send success");
            return true;
         }

         return false;
      }
   }

   @Override
   public boolean sendBytes(byte[] bytes) {
      if (this.writeCharacteristic == null) {
         SentryLogcatAdapter.d(this.tag, "");
         List<BluetoothGattService> services = this.getServices();

         for(int i = 0; services != null && i < services.size(); ++i) {
            this.discoverCharacteristics(services.get(i));
         }
      }

      if (this.writeCharacteristic == null) {
         return false;
      } else {
         List<byte[]> packets = PacketUtils.split(bytes, this.packetSize);
         int index = 0;
         int sent = 0;
         int failures = 0;

         while(index < packets.size()) {
            BluetoothGattCharacteristic characteristic = this.writeCharacteristic;
            if (characteristic == null) {
               SentryLogcatAdapter.d(this.tag, "Interrupt transmission");
               break;
            }

            characteristic.setValue(packets.get(index));
            boolean written = this.gatt.writeCharacteristic(this.writeCharacteristic);
            SentryLogcatAdapter.d(this.tag, "send result" + written);
            // Checked again after the write, because close() may have run during the call. In that
            // case the loop stops instead of counting the packet.
            if (this.writeCharacteristic != null) {
               if (written) {
                  sent += packets.get(index).length;
                  ++index;
                  failures = 0;
                  continue;
               }

               SentryLogcatAdapter.d(this.tag, "send error");
               // a packet refused a hundred times in a row: the link is gone
               if (++failures > 100) {
                  break;
               }

               try {
                  Thread.sleep(15L);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
               continue;
            }

            SentryLogcatAdapter.d(this.tag, "Interrupt transmission");
            break;
         }

         packets.clear();
         if (sent == bytes.length) {
            SentryLogcatAdapter.d(this.tag, "send success");
            return true;
         }

         return false;
      }
   }

   /**
    * Receives every GATT event on a binder thread. Listener calls are therefore posted to the UI
    * thread, and blocking protocol probes run on their own thread.
    */
   private class GattCallback extends BluetoothGattCallback {
      private GattCallback() {
      }

      @Override
      public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
         super.onCharacteristicChanged(gatt, characteristic);
         synchronized(BlePort.this.bufferLock) {
            // 获取返回数据
            final byte[] value = characteristic.getValue();
            SentryLogcatAdapter.d(BlePort.this.tag, "" + new String(value));
            ThreadUtils.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  BlePort.this.listener.onDataReceived(value);
               }
            });
            if (value.length > 0) {
               try {
                  BlePort.this.receiveBuffer.write(value);
               } catch (IOException e) {
                  e.printStackTrace();
               }

               BlePort.this.bufferLock.notifyAll();
            }

         }
      }

      @Override
      public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
         super.onCharacteristicRead(gatt, characteristic, status);
         byte[] value = characteristic.getValue();
         SentryLogcatAdapter.d(BlePort.this.tag, "" + new String(value));
      }

      @Override
      public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
         super.onCharacteristicWrite(gatt, characteristic, status);
         if (status == BluetoothGatt.GATT_SUCCESS) {
            byte[] value = characteristic.getValue();
            SentryLogcatAdapter.d(BlePort.this.tag, "" + PacketUtils.toHexString(value));
         } else {
            SentryLogcatAdapter.d(BlePort.this.tag, "Send data failed!");
         }

      }

      @Override
      public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
         if (BlePort.this.listener != null) {
            ThreadUtils.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  if (status == BluetoothGatt.GATT_SUCCESS) {
                     if (newState != BluetoothProfile.STATE_CONNECTING) {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                           BlePort.this.gatt.discoverServices();
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                           BlePort.this.close();
                           BlePort.this.listener.onDisconnected();
                        }
                     } else {
                        BlePort.this.listener.onConnecting();
                     }

                     return;
                  }

                  if (status == 8) {
                     BlePort.this.close();
                     String message = "Cannot connect device with error status: " + status;
                     SentryLogcatAdapter.d(BlePort.this.tag, message);
                     BlePort.this.listener.onDisconnected();
                  } else {
                     BlePort.this.close();
                     String message = "Cannot connect device with error status: " + status;
                     SentryLogcatAdapter.d(BlePort.this.tag, message);
                     BlePort.this.listener.onConnectFailed();
                  }

               }
            });
         }
      }

      @Override
      public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
         super.onDescriptorRead(gatt, descriptor, status);
         SentryLogcatAdapter.d(BlePort.this.tag, "onDescriptorRead" + String.format("", descriptor.getValue()));
      }

      @Override
      public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
         super.onDescriptorWrite(gatt, descriptor, status);
         gatt.requestMtu(103);
      }

      @Override
      public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
         SentryLogcatAdapter.d(BlePort.this.tag, "" + mtu);
         if (status == BluetoothGatt.GATT_SUCCESS && mtu > BlePort.this.packetSize) {
            BlePort.this.packetSize = mtu - 3;
            SentryLogcatAdapter.d(BlePort.this.tag, "设置每包发送大小：" + BlePort.this.packetSize);
         }

      }

      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
         super.onServicesDiscovered(gatt, status);
         List<BluetoothGattService> services = BlePort.this.gatt.getServices();

         for(int index = 0; index < services.size(); ++index) {
            Iterator<BluetoothGattCharacteristic> iterator = services.get(index).getCharacteristics().iterator();

            while(iterator.hasNext()) {
               BluetoothGattCharacteristic characteristic = iterator.next();
               int properties = characteristic.getProperties();
               if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                  SentryLogcatAdapter.d(BlePort.this.tag, "" + characteristic.getUuid().toString());
                  String uuid = characteristic.getUuid().toString();
                  if (uuid.equals(BlePort.this.notifyUuid)) {
                     SentryLogcatAdapter.d(BlePort.this.tag, "" + characteristic.getUuid().toString());
                     BlePort.this.notifyCharacteristic = characteristic;
                     boolean enabled = BlePort.this.enableDefaultNotification(true, BlePort.this.notifyCharacteristic);
                     SentryLogcatAdapter.d(BlePort.this.tag, "" + enabled);
                     BlePort.this.gatt.requestMtu(103);
                  } else {
                     SentryLogcatAdapter.d(BlePort.this.tag, "设置其他NOTIFY特征值" + characteristic.getUuid().toString());
                     BlePort.this.notifyCharacteristic = characteristic;
                     boolean enabled = BlePort.this.enableNotification(true, BlePort.this.notifyCharacteristic);
                     SentryLogcatAdapter.d(BlePort.this.tag, "" + enabled);
                  }
               }

               if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                  SentryLogcatAdapter.d(BlePort.this.tag, "" + characteristic.getUuid().toString());
                  String uuid = characteristic.getUuid().toString();
                  if (uuid.equals(BlePort.this.writeUuid)) {
                     SentryLogcatAdapter.d(BlePort.this.tag, "" + characteristic.getUuid().toString());
                     BlePort.this.writeCharacteristic = characteristic;
                  } else {
                     SentryLogcatAdapter.d(BlePort.this.tag, "设置其他Write特征值：" + characteristic);
                     BlePort.this.writeCharacteristic = characteristic;
                  }
               }
            }
         }

         // Success depends only on finding a notify characteristic. Probing blocks for seconds, so
         // it runs on a new thread rather than the binder thread, which must stay free to deliver
         // the notifications the probes wait for. Without a listener, the thread does nothing.
         if (BlePort.this.notifyCharacteristic != null) {
            SentryLogcatAdapter.d(BlePort.this.tag, "获取writeCharacteristic成功");
            (new Thread(new Runnable() {
               @Override
               public void run() {
                  if (BlePort.this.listener != null) {
                     if (BlePort.this.protocol == null) {
                        ThreadUtils.runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                              BlePort.this.listener.onCheckingProtocol();
                           }
                        });

                        BlePort.this.selectProtocol();
                     } else {
                        BlePort.this.applyProtocol(BlePort.this.protocol);
                     }
                  }

               }
            })).start();
         } else {
            SentryLogcatAdapter.d(BlePort.this.tag, "获取writeCharacteristic失败");
            BlePort.this.notifyFailure();
         }

      }
   }
}
