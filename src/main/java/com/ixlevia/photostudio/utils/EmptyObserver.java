package com.ixlevia.photostudio.utils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Класс EmptyObserver позволяет не реализовывать все методы интерфейса,
 * когда это не требуется.
 */
public class EmptyObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onComplete() {
    }

    /**
     * Errors are dropped; a subclass must override this to see them.
     */
    @Override
    public void onError(Throwable e) {
    }
}
