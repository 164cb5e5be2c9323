package com.dalvovel.shop;

// The binder that LocalForegroundService and RemoteForegroundService hand each other.
interface IMyAidlInterface {
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat,
            double aDouble, String aString);
}
