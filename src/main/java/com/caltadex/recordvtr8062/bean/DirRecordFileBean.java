/*
 * Extends the phone recording record with flags that mark a recorder entry as a folder, a storage
 * volume or the root. The root flag is fixed when the object is built.
 */
package com.caltadex.recordvtr8062.bean;

/**
 * 录音笔上的目录或录音文件
 */
public class DirRecordFileBean extends RecordingFileBean {
    private boolean dir;
    /** 存储卷(录音笔)或根目录 */
    private boolean usbDir;
    private boolean rootDir;

    public DirRecordFileBean(boolean rootDir) {
        this.rootDir = rootDir;
    }

    public boolean isDir() {
        return dir;
    }

    public void setDir(boolean dir) {
        this.dir = dir;
    }

    public boolean isUsbDir() {
        return usbDir;
    }

    public void setUsbDir(boolean usbDir) {
        this.usbDir = usbDir;
    }

    public boolean isRootDir() {
        // A storage volume counts as a top level even when it was built with rootDir false.
        return rootDir || usbDir;
    }
}
