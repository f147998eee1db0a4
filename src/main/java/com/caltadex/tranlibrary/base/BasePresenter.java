package com.caltadex.tranlibrary.base;

/**
 * Presenter 基类, 持有页面 mView; 页面销毁时 detachView 置空, 之后的结果不再回调页面
 */
public class BasePresenter<V> {

    protected V mView;

    public BasePresenter() {
    }

    public void attachView(V view) {
        this.mView = view;
    }

    public void detachView() {
        this.mView = null;
    }

    protected boolean isViewAttached() {
        return mView != null;
    }
}
