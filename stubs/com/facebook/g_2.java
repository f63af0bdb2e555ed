// Stands for Facebook's FacebookCallback under its mangled name: a(result) is onSuccess, a() is onCancel,
// a(error) is onError.
package com.facebook;

public interface g_2<T> {

    void a(T result);

    void a();

    void a(i error);
}
