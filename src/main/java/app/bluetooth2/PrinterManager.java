/*
 * Process-wide holder of the single current printer port, shared by the driver and its callbacks.
 * connect swaps in a classic or BLE port on a thread-pool thread. The write, read and status
 * methods act on whatever port is current and return false or an empty string when none is set.
 */
package app.bluetooth2;

import java.io.IOException;

import app.command.EscCommand;
import logging.Logger;
import app.common.PacketUtils;
import app.common.PrinterLanguage;
import app.config.PortConfig;
import app.bluetooth3.BasePort;
import app.bluetooth3.BlePort;
import app.port.ClassicPort;
import app.thread.ThreadPool;

public class PrinterManager {

    private static PrinterManager instance;
    /**
     * 当前连接的通道
     */
    public BasePort port = null;

    //获取单例
    public static PrinterManager getInstance(){
        if(instance == null){
            synchronized (PrinterManager.class) {
                if (instance == null) {
                    instance = new PrinterManager();
                }
            }
        }
        return instance;
    }

    /**
     * 关闭通道
     */
    public void closePort(){
        if(port != null){
            port.close();
            port = null;
        }
    }

    /**
     * 根据配置连接通道
     * @param config 通道配置
     */
    public void connect(PortConfig config) {
        // Returns before the port is open; the outcome arrives later through the listener inside
        // config.
        ThreadPool.getInstance().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        // 先关闭现有连接
                        if(port != null) {
                            port.close();
                            port = null;

                            try {
                                // Waits one second after closing an existing port before the next
                                // one is opened.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                        }

                        // A null config still closes the current port, so connect(null) acts as an
                        // asynchronous close.
                        if(config == null) return;

                        //根据连接方式初始化通道
                        switch (config.getConnectionType()){
                            case BLUETOOTH:
                                port = new ClassicPort(config);
                                port.open();
                                break;
                            case BLE_BLUETOOTH:
                                port = new BlePort(config);
                                port.open();
                                break;
                        }
                    }

                }
        );

    }

    /**
     * 读取打印机响应
     * @return 响应数据
     */
    public String readResponse() throws IOException {
        if(port == null) return "";
        return port.readResponse(port.getProtocol());
    }

    /**
     * ESC 协议下发送初始化指令
     */
    public void sendEscCommand() {
        if (port == null) return;
        try {
            // Only ESC printers get the reset command; exceptions while sending are caught and not
            // rethrown.
            if (port.getProtocol() == PrinterLanguage.ESC) {
                EscCommand esc = new EscCommand();
                esc.reset();
                port.sendData(esc.getBytes());
            }
        }
        catch (Exception e) {

        }


    }

    /**
     * 判断是否连接成功
     * @return 状态
     */
    public boolean isConnected(){
        return port != null && port.isOpen();
    }

    /**
     * 写入数据
     * @param data 发送数据
     * @return 发送结果
     * @throws IOException 异常
     */
    public boolean writeBytes(byte[] data) throws IOException {
        if(port == null) return false;
        // Every write is logged as hex before it is sent.
        Logger.log(PacketUtils.toHexString(data));
        return port.sendBytes(data);
    }
}
