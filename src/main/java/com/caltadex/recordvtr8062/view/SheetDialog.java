/*
 * Wraps one ActionSheetDialog, built once in the constructor and reused on every show call, which
 * sets the menu items and the item-click listener and then displays the sheet; the overload with a
 * title sets it on that shared dialog and then delegates to the untitled show.
 */
package com.caltadex.recordvtr8062.view;

import android.content.Context;

public class SheetDialog {

    private Context mContext;
    private ActionSheetDialog mDialog;


    public SheetDialog(Context context) {
        mContext = context;
        mDialog = new ActionSheetDialog(mContext).builder();


    }

    /**
     * 展示菜单
     *
     * @param menus
     * @param listener
     */
    public void show(String[] menus, ActionSheetDialog.OnSheetItemClickListener listener) {
        mDialog.setSheetItems(menus, listener).show();
    }

    /**
     * 展示菜单
     *
     * @param title
     * @param menus
     * @param listener
     */
    public void show(String title, String[] menus, ActionSheetDialog.OnSheetItemClickListener listener) {
        mDialog.setTitle(title);
        show(menus, listener);
    }

}
