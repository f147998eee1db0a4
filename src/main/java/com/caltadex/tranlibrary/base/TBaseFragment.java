/*
 * Abstract fragment base that acts as the View side of the translation contract and holds a
 * presenter of type T for subclasses to assign.
 */
package com.caltadex.tranlibrary.base;

import android.arch.lifecycle.LifecycleOwner;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.caltadex.tranlibrary.contract.TranContract;
import com.caltadex.tranlibrary.presenter.TranPresenter;

public abstract class TBaseFragment<T extends TranPresenter> extends Fragment implements TranContract.View, LifecycleOwner {


    protected T mPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching when the view is destroyed stops the presenter from holding this view; a
        // presenter that was never assigned is skipped.
        if (mPresenter != null) {
            mPresenter.detachView();
        }
    }
}
