package com.caltadex.recordvtr8062.bean;

import java.io.Serializable;

/**
 * 录音笔上的目录或录音文件
 */
public class DirRecordFileBean implements Serializable {
    private String _path;
    /** 文件名(含扩展名) */
    private String _title;
    /** 转写文本 */
    private String _content;
    private String _desTime;
    private String _longTime;
    private boolean transfer;
    private String _resultPath;
    private boolean check;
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
        return rootDir || usbDir;
    }

    public String get_path() {
        return _path;
    }

    public void set_path(String _path) {
        this._path = _path;
    }

    public String get_title() {
        return _title;
    }

    public void set_title(String _title) {
        this._title = _title;
    }

    public String get_content() {
        return _content;
    }

    public void set_content(String _content) {
        this._content = _content;
    }

    public String get_desTime() {
        return _desTime;
    }

    public void set_desTime(String _desTime) {
        this._desTime = _desTime;
    }

    public String get_longTime() {
        return _longTime;
    }

    public void set_longTime(String _longTime) {
        this._longTime = _longTime;
    }

    public boolean isTransfer() {
        return transfer;
    }

    public void setTransfer(boolean transfer) {
        this.transfer = transfer;
    }

    public String get_resultPath() {
        return _resultPath;
    }

    public void set_resultPath(String _resultPath) {
        this._resultPath = _resultPath;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
