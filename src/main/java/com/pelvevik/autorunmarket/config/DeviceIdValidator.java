/*
 * Accepts a device id only when it is non-null and contains a non-whitespace character.
 */
package com.pelvevik.autorunmarket.config;

/**
 * 设备id校验
 */
public class DeviceIdValidator {

    public static boolean isValid(String deviceId){
        return deviceId != null && !deviceId.trim().isEmpty();
    }
}
