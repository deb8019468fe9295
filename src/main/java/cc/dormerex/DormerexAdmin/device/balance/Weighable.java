/*
 * Contract for a scale: connect and disconnect, report whether interaction and the link are
 * active, and give the current weight.
 */
package cc.dormerex.DormerexAdmin.device.balance;

/**
 * 设计用来与各种称交互，获取物品的重量
 */
public interface Weighable {

    String name();

    /**
     * 用于与称建立连接
     */
    void connect();

    /**
     * 用于断开连接
     */
    void disconnect();

    /**
     * 是否正在与称进行交互
     */
    boolean isRunning();

    /**
     * 与称连接是否正常
     */
    boolean isConnected();

    /**
     * 获得称的重量
     */
    float getWeight();
}
