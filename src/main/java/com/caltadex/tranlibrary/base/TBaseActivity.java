package com.caltadex.tranlibrary.base;

import android.support.v4.app.FragmentActivity;

import com.caltadex.tranlibrary.contract.TranContract;
import com.caltadex.tranlibrary.presenter.TranPresenter;

/**
 * Subclasses set mPresenter; this base class only releases it when the activity is destroyed.
 */
public abstract class TBaseActivity<T extends TranPresenter> extends FragmentActivity implements TranContract.View {

    protected T mPresenter;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter may never have been set, so the null check keeps destroy from failing.
        if (mPresenter != null) {
            mPresenter.detachView();
        }
    }
}
