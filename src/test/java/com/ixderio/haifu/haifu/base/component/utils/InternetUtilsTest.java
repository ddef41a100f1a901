/*
 * Pins the fixed base URL and the search path getOrderList returns for each of the codes 1, 2 and
 * 3, with each code giving a different path.
 */
package com.ixderio.haifu.haifu.base.component.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InternetUtilsTest {

    @Test
    public void serverPathsByRole() {
        assertEquals("https://client.vendor.example", InternetUtils.getBaseUrl());
        assertEquals("/order-cashier/app/search", InternetUtils.getOrderList(3));
        assertEquals("/manager-order/app/search", InternetUtils.getOrderList(2));
        assertEquals("/order/app/search", InternetUtils.getOrderList(1));
    }
}
