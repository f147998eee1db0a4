/*
 * Holds the two payloads posted through EventBus. One is a Bluetooth connection status that may
 * carry a device entry. The other is a message from the recorder, tagged with a numeric type.
 */
package com.caltadex.recordvtr8062.bean;

/**
 * EventBus 事件
 */
public class Event {

    /**
     * 蓝牙连接状态
     * 1 GATT状态改变 2 录音笔断开 3 连接失败 4 连接状态(deviceEntry为空时BLE服务就绪) 5 搜索到设备 6 搜索结束
     */
    public static class EventConnectBt {
        public int status;
        public DeviceEntry deviceEntry;

        public EventConnectBt(int status) {
            this.status = status;
        }

        public EventConnectBt(int status, DeviceEntry deviceEntry) {
            this.status = status;
            this.deviceEntry = deviceEntry;
        }
    }

    /**
     * 录音笔发来的数据, type 1 = 指令回复(十六进制, 空格分隔)
     */
    public static class EventSendMsg {
        public int type;
        public String msg;

        public EventSendMsg(int type, String msg) {
            this.type = type;
            this.msg = msg;
        }
    }
}
