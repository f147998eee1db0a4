/*
 * A serializable description of one transcription text file. Its five values are fixed in the
 * constructor and only read afterwards.
 */
package com.caltadex.recordvtr8062.bean;

import java.io.Serializable;

/**
 * 转写文本文件
 */
public class TxtFileBean implements Serializable {
    private String _title;
    /**
     * The constructor also turns a null argument into empty, so get_content never returns null.
     */
    private String _content = "";
    private String _path;
    private String _date;
    private String _size;

    public TxtFileBean(String _title, String _content, String _path, String _date, String _size) {
        this._title = _title;
        this._content = _content == null ? "" : _content;
        this._path = _path;
        this._date = _date;
        this._size = _size;
    }

    public String get_title() {
        return _title;
    }

    public String get_content() {
        return _content;
    }

    public String get_path() {
        return _path;
    }

    public String get_date() {
        return _date;
    }

    public String get_size() {
        return _size;
    }
}
