/*
 * Empty marker interface that view contracts such as TranContract.View extend.
 */
package com.caltadex.tranlibrary.base;

public interface BaseView {
}
